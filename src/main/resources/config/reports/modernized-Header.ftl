<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${section.rootSection.report.name}</title>
<link rel="stylesheet" type="text/css" href="${(dp.getLink("report.css"))!"report.css"}">
</head>
<body>
<h1>${section.rootSection.report.name}</h1>
