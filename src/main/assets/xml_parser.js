/*
 * A small XML parser for the note page: xml_parser.parse(text) gives the document's root element as
 * {name, attributes, children}, where children are elements and strings (text, entities decoded).
 * The prolog, DOCTYPE, comments and processing instructions are skipped; CDATA becomes text.
 */
var xml_parser = (function () {
    var ENTITIES = {lt: '<', gt: '>', amp: '&', quot: '"', apos: "'", nbsp: '\u00a0'};

    function decode(text) {
        return text.replace(/&(#x[0-9a-fA-F]+|#[0-9]+|[A-Za-z]+);/g, function (all, name) {
            if (name.charAt(0) === '#') {
                var code = name.charAt(1) === 'x' ? parseInt(name.substring(2), 16) : parseInt(name.substring(1), 10);
                return String.fromCharCode(code);
            }
            return ENTITIES.hasOwnProperty(name) ? ENTITIES[name] : all;
        });
    }

    function parse(text) {
        // the index just past the next `mark` from `from`, or the end of the text
        function after(mark, from) {
            var i = text.indexOf(mark, from);
            return i < 0 ? text.length : i + mark.length;
        }
        var pos = 0;
        var root = {name: '', attributes: {}, children: []};
        var stack = [root];
        var tag = /^<([^\s\/>]+)((?:\s+[^\s=\/>]+\s*=\s*(?:"[^"]*"|'[^']*'))*)\s*(\/?)>/;
        var attribute = /([^\s=\/>]+)\s*=\s*(?:"([^"]*)"|'([^']*)')/g;
        while (pos < text.length) {
            var lt = text.indexOf('<', pos);
            if (lt < 0) lt = text.length;
            if (lt > pos) {
                stack[stack.length - 1].children.push(decode(text.substring(pos, lt)));
                pos = lt;
                continue;
            }
            var rest = text.substring(pos);
            if (rest.indexOf('<!--') === 0) {
                pos = after('-->', pos);
            } else if (rest.indexOf('<![CDATA[') === 0) {
                var end = after(']]>', pos);
                stack[stack.length - 1].children.push(text.substring(pos + 9, Math.max(pos + 9, end - 3)));
                pos = end;
            } else if (rest.indexOf('<?') === 0) {
                pos = after('?>', pos);
            } else if (rest.indexOf('<!') === 0) {
                var bracket = text.indexOf('[', pos), close = text.indexOf('>', pos);
                pos = bracket >= 0 && bracket < close ? after(']>', bracket) : after('>', pos);
            } else if (rest.indexOf('</') === 0) {
                pos = after('>', pos);
                if (stack.length > 1) stack.pop();
            } else {
                var m = tag.exec(rest);
                if (!m) throw new Error('Bad XML at ' + pos);
                var element = {name: m[1], attributes: {}, children: []};
                var a;
                attribute.lastIndex = 0;
                while ((a = attribute.exec(m[2])) !== null) {
                    element.attributes[a[1]] = decode(a[2] !== undefined ? a[2] : a[3]);
                }
                stack[stack.length - 1].children.push(element);
                if (m[3] !== '/') stack.push(element);
                pos += m[0].length;
            }
        }
        for (var i = 0; i < root.children.length; i++) {
            if (typeof root.children[i] !== 'string') return root.children[i];
        }
        return null;
    }

    return {parse: parse, decode: decode};
})();
