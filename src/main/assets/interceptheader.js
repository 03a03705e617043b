// Injected by TunnelWebViewClient into every HTML page. The WebView hands the app no request
// bodies, so forms and XMLHttpRequests report theirs to the "interception" bridge before they go
// out; the app then sends the request itself with that body.
(function () {
	if (window.__garneliaIntercept) return;
	window.__garneliaIntercept = true;

	function absolute(url) {
		var a = document.createElement('a');
		a.href = url || window.location.href;
		return a.href;
	}

	function reportForm(form) {
		var fields = [];
		for (var i = 0; i < form.elements.length; i++) {
			var e = form.elements[i];
			if (!e.name || e.disabled) continue;
			if ((e.type === 'checkbox' || e.type === 'radio') && !e.checked) continue;
			if (e.tagName === 'SELECT' && e.multiple) {
				for (var j = 0; j < e.options.length; j++)
					if (e.options[j].selected) fields.push({ name: e.name, value: e.options[j].value });
				continue;
			}
			fields.push({ name: e.name, value: e.value });
		}
		var method = (form.getAttribute('method') || 'GET').toUpperCase();
		window.interception.customSubmit(JSON.stringify(fields), method, form.id || '', absolute(form.getAttribute('action')));
	}

	document.addEventListener('submit', function (event) { reportForm(event.target); }, true);

	var submit = HTMLFormElement.prototype.submit;
	HTMLFormElement.prototype.submit = function () {
		reportForm(this);
		return submit.apply(this, arguments);
	};

	var open = XMLHttpRequest.prototype.open;
	var send = XMLHttpRequest.prototype.send;
	XMLHttpRequest.prototype.open = function (method, url) {
		this.__method = method;
		this.__url = absolute(url);
		return open.apply(this, arguments);
	};
	XMLHttpRequest.prototype.send = function (body) {
		window.interception.customAjax(this.__method || 'GET', this.__url || window.location.href, body == null ? '' : String(body));
		return send.apply(this, arguments);
	};
})();
