/*
 * Writes the trees of xml_parser back as markup: xml_writer.write(node) for an element
 * {name, attributes, children} or a text string. Text and attribute values are escaped; an element
 * without children is written as <name/> only when it is one of the empty HTML elements.
 */
var xml_writer = (function () {
    var EMPTY = {br: true, hr: true, img: true, input: true, col: true, area: true};

    function escape(text) {
        return String(text).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
    }

    function write(node) {
        if (typeof node === 'string') return escape(node);
        var out = '<' + node.name;
        for (var name in node.attributes) {
            if (node.attributes.hasOwnProperty(name)) out += ' ' + name + '="' + escape(node.attributes[name]) + '"';
        }
        if (node.children.length === 0 && EMPTY[node.name]) return out + '/>';
        out += '>';
        for (var i = 0; i < node.children.length; i++) out += write(node.children[i]);
        return out + '</' + node.name + '>';
    }

    return {write: write, escape: escape};
})();
