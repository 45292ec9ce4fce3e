/*
 * Turns a note's ENML into the HTML of the note page; needs xml_parser.js and xml_writer.js.
 * enml.HTMLOfENML(text, resources): resources maps the hex body hash of each en-media to
 * {path, filename, localpath} of the saved resource. en-note becomes the body's div; an image
 * en-media an img of its local file, any other en-media a link to its file; en-todo a checkbox;
 * en-crypt a placeholder; scripts and on* attributes, which ENML has not, are dropped. Other
 * elements are kept as they are.
 */
var enml = (function () {
    function convert(node, resources) {
        if (typeof node === 'string') return node;
        // ENML has no scripts nor event attributes, so none of a note's runs in the page
        if (node.name.toLowerCase() === 'script') return '';
        var children = [];
        for (var i = 0; i < node.children.length; i++) children.push(convert(node.children[i], resources));
        var attributes = {};
        for (var name in node.attributes) {
            if (node.attributes.hasOwnProperty(name) && name.toLowerCase().indexOf('on') !== 0) attributes[name] = node.attributes[name];
        }
        if (node.name === 'en-note') {
            return {name: 'div', attributes: attributes, children: children};
        }
        if (node.name === 'en-media') {
            var resource = resources[attributes.hash];
            if (!resource) return '';
            if ((attributes.type || '').indexOf('image/') === 0) {
                var img = {src: resource.path};
                if (attributes.width) img.width = attributes.width;
                if (attributes.height) img.height = attributes.height;
                return {name: 'img', attributes: img, children: []};
            }
            return {name: 'a', attributes: {href: resource.path}, children: [resource.filename || resource.path]};
        }
        if (node.name === 'en-todo') {
            var box = {type: 'checkbox', disabled: 'disabled'};
            if (attributes.checked === 'true') box.checked = 'checked';
            return {name: 'input', attributes: box, children: []};
        }
        if (node.name === 'en-crypt') {
            return {name: 'span', attributes: {}, children: ['[encrypted]']};
        }
        return {name: node.name, attributes: attributes, children: children};
    }

    function HTMLOfENML(text, resources) {
        var root = xml_parser.parse(text);
        var body = root ? xml_writer.write(convert(root, resources || {})) : '';
        return '<html><head><meta name="viewport" content="width=device-width"/>'
                + '<style>img{max-width:100%}</style></head><body>' + body + '</body></html>';
    }

    return {HTMLOfENML: HTMLOfENML};
})();
