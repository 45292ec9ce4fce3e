/* Turns plain URLs in the page text into links. Injected through a "javascript:" URL, which drops
   line breaks, so every statement ends with a semicolon and there are no line comments. */
(function () {
    var re = /(https?:\/\/|www\.)[^\s<>"]*[^\s<>".,;:!?')]/gi;
    var skip = { A: 1, SCRIPT: 1, STYLE: 1, TEXTAREA: 1 };
    var walk = function (node) {
        var child = node.firstChild;
        while (child) {
            var next = child.nextSibling;
            if (child.nodeType === 1 && !skip[child.nodeName]) {
                walk(child);
            } else if (child.nodeType === 3) {
                var text = child.nodeValue, last = 0, m, frag = document.createDocumentFragment();
                re.lastIndex = 0;
                while ((m = re.exec(text)) !== null) {
                    frag.appendChild(document.createTextNode(text.substring(last, m.index)));
                    var a = document.createElement('a');
                    a.href = (m[1].toLowerCase() === 'www.' ? 'http://' : '') + m[0];
                    a.appendChild(document.createTextNode(m[0]));
                    frag.appendChild(a);
                    last = m.index + m[0].length;
                }
                if (last > 0) {
                    frag.appendChild(document.createTextNode(text.substring(last)));
                    node.replaceChild(frag, child);
                }
            }
            child = next;
        }
    };
    if (document.body) {
        walk(document.body);
    }
})();
