// Shared by the local pages: reads a list from the server through the CordovaUtil bridge and
// renders it as links in the URL forms the app routes.
function getData(path) {
    try {
        var reply = JSON.parse(CordovaUtil.getRequest(path));
        return reply.code == 20000 ? reply.datas : null;
    } catch (e) {
        return null;
    }
}

function showList(id, rows, href, label) {
    var ul = document.getElementById(id);
    ul.innerHTML = "";
    if (!rows || rows.length == 0) {
        ul.innerHTML = "<li>暂无数据</li>";
        return;
    }
    for (var i = 0; i < rows.length; i++) {
        var li = document.createElement("li");
        var a = document.createElement("a");
        a.href = href(rows[i]);
        a.textContent = label(rows[i]);
        li.appendChild(a);
        ul.appendChild(li);
    }
}

function param(name) {
    var m = new RegExp("[?&]" + name + "=(\\d+)").exec(location.search);
    return m ? m[1] : "0";
}
