<#list section.messages as message>
<p class="message">${message}</p>
</#list>
