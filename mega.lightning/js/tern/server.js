/*
 * The Tern server of the IDE (mega.core.tern.TernServer), with the aura plug-in. Requests are
 * synchronous: Tern reads files it is not given through the aura plug-in's readFile.
 */
var home = global.megaJsHome;
var tern = require(home + '/node_modules/tern');
var aura = require('./aura.js');

var defs = [
	require(home + '/node_modules/tern/defs/ecmascript.json'),
	require(home + '/node_modules/tern/defs/browser.json')
];
var server = null;

function strip(name) {
	return name && name.charAt(0) === '/' ? name.slice(1) : name;
}

exports.create = function () {
	server = new tern.Server({
		async: false,
		defs: defs.slice(),
		plugins: { aura: {} },
		getFile: aura.readFile,
		normalizeFilename: strip
	});
};

exports.request = function (doc) {
	var q = doc.query;
	if (q && q.type === 'completions' && q.filter === undefined) {
		q.filter = aura.shouldFilter();
	}
	var error = null, result = null;
	server.request(doc, function (err, data) {
		error = err;
		result = data;
	});
	if (error) {
		throw error instanceof Error ? error : new Error(String(error));
	}
	return result;
};

exports.addFiles = function (files) {
	files.forEach(function (f) {
		server.addFile(strip(f.name), f.text);
	});
};

exports.removeFiles = function (names) {
	names.forEach(function (name) {
		server.delFile(strip(name));
	});
};
