/*
 * The "aura" Tern plug-in: types the JavaScript of Lightning bundles.
 *
 * - In a component's controller (and renderer) the functions get the component's helper object
 *   as their helper argument, so that "helper." offers the functions of the sibling xxxHelper.js.
 * - A helper gets the libraries its component imports (<aura:import library="c:util"
 *   property="util"/>) as helper.util.
 * - A library's JS file gets the files it imports (<aura:include name="b.js" imports="a"/>) as
 *   the arguments of its function.
 *
 * Which component or library a file belongs to comes from the IDE: the maps of the ideInit query
 * (debug mode) or else the Java methods registered by mega.core.js.AuraServer: getComponentForJS,
 * getLibraryForJS and getLibrary. File names are workspace paths without the leading slash.
 */
var fs = require('fs');
var path = require('path');
var home = global.megaJsHome;
var tern = require(home + '/node_modules/tern');
var infer = require(home + '/node_modules/tern/lib/infer');

// What the ideInit query told; kept across servers (TernServer.reset makes a new one).
var ide = {
	wsroot: null,
	pmap: {},
	lib: {},
	jsToLib: {},
	jsToCmp: {},
	shouldFilter: true
};

exports.defs = require('./aura-defs.json');

function javaCall(name, args) {
	var fn = global[name];
	return typeof fn === 'function' ? fn.apply(null, args) : null;
}

function strip(name) {
	return name && name.charAt(0) === '/' ? name.slice(1) : name;
}

/** The text of a workspace file ("proj/src/..."), read from disk through the project map. */
exports.readFile = function (name) {
	name = strip(name);
	var slash = name.indexOf('/');
	var project = slash < 0 ? name : name.slice(0, slash);
	var candidates = [];
	if (ide.pmap[project]) {
		candidates.push(path.join(ide.pmap[project], name.slice(slash + 1)));
	}
	if (ide.wsroot) {
		candidates.push(path.join(ide.wsroot, name));
	}
	candidates.push('/' + name);
	for (var i = 0; i < candidates.length; i++) {
		try {
			return fs.readFileSync(candidates[i], 'utf8');
		} catch (e) {
			// try the next place
		}
	}
	return null;
};

function componentOf(file) {
	return strip(ide.jsToCmp[file] || javaCall('getComponentForJS', [file]));
}

function libraryOf(file) {
	return strip(ide.jsToLib[file] || javaCall('getLibraryForJS', [file]));
}

function libraryNamed(context, fullName) {
	return strip(ide.lib[fullName] || javaCall('getLibrary', [context, fullName]));
}

function attr(tag, name) {
	var m = new RegExp('\\b' + name + '\\s*=\\s*"([^"]*)"').exec(tag);
	return m ? m[1] : null;
}

function tags(markup, tagName) {
	return (markup || '').match(new RegExp('<' + tagName + '\\b[^>]*>', 'g')) || [];
}

// "hello" of "p/src/aura/c/hello/hello.cmp"
function bundleName(markupFile) {
	return path.basename(markupFile).replace(/\.[^.]*$/, '');
}

function topObject(ast) {
	for (var i = 0; i < ast.body.length; i++) {
		var st = ast.body[i];
		if (st.type === 'ExpressionStatement' && st.expression.type === 'ObjectExpression') {
			return st.expression;
		}
	}
	return null;
}

function topFunction(ast) {
	for (var i = 0; i < ast.body.length; i++) {
		var st = ast.body[i];
		if (st.type === 'FunctionDeclaration') {
			return st;
		}
		if (st.type === 'ExpressionStatement' && /Function/.test(st.expression.type)) {
			return st.expression;
		}
	}
	return null;
}

tern.registerPlugin('aura', function (server) {
	// Per inference context: the type of each helper file and the return type of each library
	// file, filled when those files load.
	var helpers, libFiles, libs;
	function clear() {
		helpers = Object.create(null);
		libFiles = Object.create(null);
		libs = Object.create(null);
	}
	clear();
	server.on('reset', clear);

	// Before each request, the files that Tern holds and the request does not send are read
	// again; a saved change (a helper's or library's JS) starts the analysis over.
	var request = server.request;
	server.request = function (doc, c) {
		var sent = (doc.files || []).map(function (f) {
			return strip(f.name);
		});
		var changed = false;
		server.files.forEach(function (file) {
			var text = sent.indexOf(file.name) < 0 ? exports.readFile(file.name) : null;
			if (text != null && text !== file.text) {
				server.addFile(file.name, text);
				changed = true;
			}
		});
		if (changed) {
			server.reset();
		}
		return request.call(server, doc, c);
	};

	function slot(map, name) {
		return map[name] || (map[name] = new infer.AVal());
	}

	function load(name, parent) {
		server.addFile(name, null, parent);
		return name;
	}

	// An object with one property per JS file of the library, typed as what its function returns.
	function libraryObject(libFile, parent) {
		if (libs[libFile]) {
			return libs[libFile];
		}
		var obj = libs[libFile] = new infer.Obj(true, bundleName(libFile));
		var dir = path.dirname(libFile);
		tags(exports.readFile(libFile), 'aura:include').forEach(function (tag) {
			var name = (attr(tag, 'name') || '').replace(/\.js$/, '');
			if (name) {
				slot(libFiles, load(dir + '/' + name + '.js', parent)).propagate(obj.defProp(name));
			}
		});
		return obj;
	}

	server.on('afterLoad', function (file) {
		var name = file.name;
		var obj = topObject(file.ast);
		if (/Helper\.js$/.test(name) && obj && obj.objType) {
			var cmp = componentOf(name);
			if (cmp) {
				tags(exports.readFile(cmp), 'aura:import').forEach(function (tag) {
					var libFile = libraryNamed(name, attr(tag, 'library'));
					var property = attr(tag, 'property');
					if (libFile && property) {
						obj.objType.defProp(property).addType(libraryObject(libFile, name));
					}
				});
			}
			obj.objType.propagate(slot(helpers, name));
		}

		var fn = topFunction(file.ast);
		var libFile = fn && libraryOf(name);
		if (libFile) {
			var fnType = fn.scope.fnType;
			fnType.retval.propagate(slot(libFiles, name));
			var dir = path.dirname(libFile);
			var me = path.basename(name).replace(/\.js$/, '');
			tags(exports.readFile(libFile), 'aura:include').forEach(function (tag) {
				if ((attr(tag, 'name') || '').replace(/\.js$/, '') === me) {
					(attr(tag, 'imports') || '').split(',').forEach(function (imp, i) {
						imp = imp.trim().replace(/\.js$/, '');
						if (imp && fnType.args[i]) {
							slot(libFiles, load(dir + '/' + imp + '.js', name)).propagate(fnType.args[i]);
						}
					});
				}
			});
		}
	});

	server.on('postInfer', function (ast) {
		var name = infer.cx().curOrigin;
		// Controllers take (component, event, helper), renderers (component, helper).
		var kind = /Controller\.js$/.test(name) ? 2 : /Renderer\.js$/.test(name) ? 1 : -1;
		var obj = topObject(ast);
		var cmp = obj && componentOf(name);
		if (!cmp) {
			return;
		}
		var helper = kind < 0 ? null : slot(helpers,
				load(path.dirname(cmp) + '/' + bundleName(cmp) + 'Helper.js', name));
		var cx = infer.cx();
		obj.properties.forEach(function (prop) {
			var value = prop.value;
			if (!value.scope || !value.scope.fnType) {
				return;
			}
			var args = value.scope.fnType.args;
			var defs = cx.definitions.aura;
			if (kind >= 0 && args[0] && defs) {
				args[0].addType(defs.Component);
			}
			if (kind === 2 && args[1] && defs) {
				args[1].addType(defs.Event);
			}
			if (helper && args[kind]) {
				helper.propagate(args[kind]);
			}
		});
	});

	server.addDefs(exports.defs);
});

/*
 * ideInit: either the workspace ({wsroot, pmap, lib, jsToLib, jsToCmp, unloadDefs}) or only
 * {shouldFilter}. unloadDefs drops the built-in Aura definitions because the framework's own
 * sources follow; shouldFilter is the default of the completions' "filter" option.
 */
tern.defineQueryType('ideInit', {
	takesFile: false,
	run: function (server, query) {
		if (query.hasOwnProperty('shouldFilter')) {
			ide.shouldFilter = !!query.shouldFilter;
		}
		if (query.hasOwnProperty('pmap')) {
			ide.wsroot = query.wsroot;
			ide.pmap = query.pmap || {};
			ide.lib = query.lib || {};
			ide.jsToLib = query.jsToLib || {};
			ide.jsToCmp = query.jsToCmp || {};
			var loaded = server.defs.some(function (d) {
				return d['!name'] === 'aura';
			});
			if (query.unloadDefs && loaded) {
				server.deleteDefs('aura');
			} else if (!query.unloadDefs && !loaded) {
				server.addDefs(exports.defs);
			}
		}
		return { shouldFilter: ide.shouldFilter, projects: Object.keys(ide.pmap).length };
	}
});

exports.shouldFilter = function () {
	return ide.shouldFilter;
};
