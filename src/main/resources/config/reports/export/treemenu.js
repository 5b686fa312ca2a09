// Table of contents of an exported report. toc.html adds one entry per section with
// tree.add (or tree.put for the section shown first) and then writes the list.
// Each leading space of a name is one level of depth.
var tree = {
  items: [],
  entry: function (expanded, name, target, href, tip, selected) {
    var depth = name.length - name.replace(/^ +/, '').length;
    this.items.push({ depth: depth, name: name.substring(depth), target: target, href: href, tip: tip, selected: selected });
  },
  add: function (expanded, name, target, href, tip) { this.entry(expanded, name, target, href, tip, false); },
  put: function (expanded, name, target, href, tip) { this.entry(expanded, name, target, href, tip, true); },
  escape: function (text) {
    return String(text).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
  },
  write: function () {
    var html = '<ul class="treemenu">';
    for (var i = 0; i < this.items.length; i++) {
      var item = this.items[i];
      html += '<li style="padding-left:' + item.depth + 'em"' + (item.selected ? ' class="selected"' : '') + '>'
        + '<a href="' + this.escape(item.href) + '" target="' + this.escape(item.target) + '" title="' + this.escape(item.tip) + '">'
        + this.escape(item.name) + '</a></li>';
    }
    document.write(html + '</ul>');
  }
};
