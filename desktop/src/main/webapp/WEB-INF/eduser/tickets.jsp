<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head>
    <meta http-equiv="content-type" content="text/html; charset=UTF-8">
    <title>My tickets</title>
    <script type="text/javascript">
        // loads one page of the list from ticket.do?act=grid (rows, page, sidx, sord, view) and shows it
        var grid = { rows: 20, page: 1, sidx: "lastModifiedDate", sord: "desc", view: "" };
        function load() {
            var url = "ticket.do?act=grid&rows=" + grid.rows + "&page=" + grid.page + "&sidx=" + grid.sidx
                + "&sord=" + grid.sord + (grid.view ? "&view=" + grid.view : "");
            var x = new XMLHttpRequest();
            x.open("GET", url, true);
            x.onreadystatechange = function () {
                if (x.readyState != 4 || x.status != 200 || !x.responseXML) return;
                var doc = x.responseXML;
                var body = document.getElementById("ticketRows");
                while (body.firstChild) body.removeChild(body.firstChild);
                var rows = doc.getElementsByTagName("row");
                for (var i = 0; i < rows.length; i++) {
                    var cells = rows[i].getElementsByTagName("cell");
                    var tr = document.createElement("tr");
                    for (var j = 0; j < cells.length; j++) {
                        var td = document.createElement("td");
                        if (j == 1) {
                            var a = document.createElement("a");
                            a.href = "ticket.do?act=view&tid=" + rows[i].getAttribute("id");
                            a.appendChild(document.createTextNode(cells[j].textContent));
                            td.appendChild(a);
                        } else {
                            td.appendChild(document.createTextNode(cells[j].textContent));
                        }
                        tr.appendChild(td);
                    }
                    body.appendChild(tr);
                }
                var total = doc.getElementsByTagName("total")[0].textContent;
                var records = doc.getElementsByTagName("records")[0].textContent;
                document.getElementById("pager").textContent = "Page " + grid.page + " of " + total + " (" + records + " tickets)";
                grid.total = parseInt(total, 10);
            };
            x.send(null);
        }
        function go(delta) {
            var p = grid.page + delta;
            if (p >= 1 && (!grid.total || p <= grid.total)) { grid.page = p; load(); }
        }
        function sortBy(field) {
            grid.sord = (grid.sidx == field && grid.sord == "asc") ? "desc" : "asc";
            grid.sidx = field;
            load();
        }
        function show(view) { grid.view = view; grid.page = 1; load(); }
        window.onload = function () {
            var m = /[?&]view=([a-z]+)/.exec(location.search);
            if (m) grid.view = m[1];
            load();
        };
    </script>
</head>
<body>
<%@ include file="header.jspf" %>
<h2>My tickets</h2>
<p><a href="ticket.do?act=create">Create a ticket</a></p>
<p>
    <a href="javascript:show('')">All</a> |
    <a href="javascript:show('open')">Open</a> |
    <a href="javascript:show('pending')">Pending</a> |
    <a href="javascript:show('resolved')">Solved</a> |
    <a href="javascript:show('closed')">Closed</a>
</p>
<table border="1" cellpadding="4">
    <thead>
    <tr>
        <th><a href="javascript:sortBy('createDate')">#</a></th>
        <th><a href="javascript:sortBy('subject')">Subject</a></th>
        <th><a href="javascript:sortBy('status')">Status</a></th>
        <th><a href="javascript:sortBy('priority')">Priority</a></th>
        <th><a href="javascript:sortBy('createDate')">Created</a></th>
        <th><a href="javascript:sortBy('lastModifiedDate')">Updated</a></th>
    </tr>
    </thead>
    <tbody id="ticketRows"></tbody>
</table>
<p><a href="javascript:go(-1)">&lt; Previous</a> <span id="pager"></span> <a href="javascript:go(1)">Next &gt;</a></p>
</body>
</html>
