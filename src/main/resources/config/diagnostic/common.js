// Served by the recorder after a generated hostname() function giving this machine's name.
function showHostname() {
	var e = document.getElementById("hostname");
	if (e) e.appendChild(document.createTextNode(hostname()));
}
