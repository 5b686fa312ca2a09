<#include "/modernized-Footer.ftl">
