<#-- Shared macros of the report templates. Values handed over by the sections are already
     rendered for HTML (escaped by the metric renderers), so they are written as they are. -->
<#macro section_heading>
<@text_value "heading"; value><h2>${value}</h2></@text_value>
<@text_value "description"; value><p class="description">${value}</p></@text_value>
</#macro>

<#-- Runs the nested content with the named string, if the section (or the report) holds it;
     a provider answers "(name)" for a string it does not hold. -->
<#macro text_value name>
<#local value = (dp.getString(name))!"">
<#if value?has_content && value != "(" + name + ")"><#nested value></#if>
</#macro>

<#-- A named string of the section, with its name as the label. -->
<#macro text name>
<@text_value name; value><div class="value"><span class="label">${name?replace("[._-]", " ", "r")}:</span> ${value}</div></@text_value>
</#macro>

<#macro text_list name>
<#local values = (dp.getStringList(name))![]>
<#if values?has_content>
<ul><#list values as value><li>${value}</li></#list></ul>
</#if>
</#macro>

<#-- A chart: the section hands over the complete image tag. -->
<#macro chart name>
<#local tag = (dp.getLink(name))!"">
<#if tag?has_content><div class="chart">${tag}</div></#if>
</#macro>

<#macro export name>
<#local href = (dp.getLink(name))!"">
<#if href?has_content><div class="export"><a href="${href}">Export (CSV)</a></div></#if>
</#macro>

<#-- A link: a section link or chart the section hands over as markup, or the address of a page. -->
<#macro link name>
<#local href = (dp.getLink(name))!"">
<#if href?has_content><div class="link"><#if href?starts_with("<")>${href}<#else><a href="${href}">${name?replace("[._-]", " ", "r")}</a></#if></div></#if>
</#macro>

<#-- A report table (ReportTableProvider): column titles, rows of cells and the footer row.
     false stands for a table the section did not hand over. -->
<#macro data_table t>
<#if !t?is_boolean>
<table class="data">
<tr><#list t.columns as column><th<#if column.hasDescription()> title="${column.description}"</#if>>${column.name}</th></#list></tr>
<#list t.rows as row>
<tr><#list row.cells as cell><td class="<#if cell.column.rightAligned>right<#elseif cell.column.centerAligned>center<#else>left</#if>">${cell.value}</td></#list></tr>
</#list>
<#if t.hasFooter()>
<tr class="footer"><#list t.columns as column><td class="<#if column.rightAligned>right<#elseif column.centerAligned>center<#else>left</#if>">${column.footer!"&nbsp;"}</td></#list></tr>
</#if>
</table>
</#if>
</#macro>
