<div class="footer">${section.footerText}</div>
</body>
</html>
