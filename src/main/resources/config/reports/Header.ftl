<#include "/modernized-Header.ftl">
