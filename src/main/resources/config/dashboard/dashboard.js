// Shows a load-test result through /api/v1/results/{testId}/...: ?test=NAME picks the result,
// without it the one the program has just run or has open.
var api = '/api/v1/results/' + encodeURIComponent(new URLSearchParams(location.search).get('test') || '') + '/';

function get(path) {
  return fetch(api + path).then(function (response) {
    return response.json().then(function (body) {
      if (!response.ok) throw new Error(body.message);
      return body;
    });
  });
}

function text(value) {
  return typeof value === 'number' ? String(Math.round(value * 100) / 100) : String(value);
}

// Puts a table of the header and the rows (arrays of cells) into the element with the id.
function table(id, header, rows) {
  var t = document.createElement('table');
  [header].concat(rows).forEach(function (cells, row) {
    var tr = t.insertRow();
    cells.forEach(function (cell) {
      var td = document.createElement(row ? 'td' : 'th');
      td.textContent = text(cell);
      tr.appendChild(td);
    });
  });
  var box = document.getElementById(id);
  box.innerHTML = '';
  box.appendChild(t);
}

// A table of metric set nodes: the leading cells of each, then its metrics by id.
function nodes(id, header, list, cells) {
  var ids = [];
  list.forEach(function (node) {
    Object.keys(node.metrics).forEach(function (m) { if (ids.indexOf(m) < 0) ids.push(m); });
  });
  table(id, header.concat(ids), list.map(function (node) {
    return cells(node).concat(ids.map(function (m) { return m in node.metrics ? node.metrics[m] : ''; }));
  }));
}

function showUserLevels() {
  var metric = document.getElementById('metric').value;
  get('userlevels?metric=' + encodeURIComponent(metric)).then(function (series) {
    table('userlevels', ['Users', metric], series.points.map(function (p) { return [p.x, p.y]; }));
  }, function (e) {
    document.getElementById('userlevels').textContent = e.message;
  });
}

get('summary').then(function (s) {
  document.getElementById('title').textContent = s.name;
  document.getElementById('status').textContent = s.complete ? 'Complete' : 'Running';
  table('summary', ['Item', 'Value'], [
    ['Start', new Date(s.startTime).toLocaleString()],
    ['Duration (s)', s.durationMs / 1000],
    ['Maximum users', s.maxUsers],
    ['Errors', s.totalErrors]
  ].concat(Object.keys(s.metrics).map(function (m) { return [m, s.metrics[m]]; })));

  var select = document.getElementById('metric');
  // the elapsed time is the other axis, not a metric to show by user level
  Object.keys(s.metrics).forEach(function (m) { if (m !== 'time') select.add(new Option(m, m)); });
  select.onchange = showUserLevels;
  if (select.options.length) showUserLevels();

  get('testcases').then(function (testcases) {
    nodes('testcases', ['Testcase'], testcases, function (tc) { return [tc.name]; });
    return Promise.all(testcases.map(function (tc) { return get('testcases/' + encodeURIComponent(tc.name)); }));
  }).then(function (details) {
    var pages = [];
    details.forEach(function (tc) { tc.children.forEach(function (p) { p.testcase = tc.name; pages.push(p); }); });
    nodes('pages', ['Testcase', 'Page'], pages, function (p) { return [p.testcase, p.name]; });
  });

  get('error-summary').then(function (errors) {
    // error times are counted from the start of the test
    table('errors', ['Error', 'Count', 'First (s)', 'Last (s)'], errors.groups.map(function (g) {
      return [g.description, g.count, g.firstTime / 1000, g.lastTime / 1000];
    }));
  });
}, function (e) {
  document.getElementById('status').textContent = e.message;
});
