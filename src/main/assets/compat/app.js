/* Stand-in for the site's build/assets/app.js, served to WebView builds older than 111. */
document.documentElement.classList.add('js');
