/*
 * Parses the JavaScript of a Lightning bundle for the index (mega.core.js.JSParser).
 *
 * JSParser copies this file to a temporary file before it requires it, so the npm packages are
 * loaded from the plug-in's js folder, which the Java side publishes as global.megaJsHome.
 *
 * parser(source, isLibrary) returns
 *   { strings: [{ns, name, start, end}],
 *     methods: [{method, args, start, end, property}] }           for controllers, helpers, ...
 *   { strings: [...], methods: {children: [{..., children}]} }     for the JS of a library
 */
var home = global.megaJsHome;
var acorn = require(home + '/node_modules/acorn');
var loose = require(home + '/node_modules/acorn-loose');
var walk = require(home + '/node_modules/acorn-walk');

var OPTIONS = {
	ecmaVersion: 9,
	allowHashBang: true,
	allowReturnOutsideFunction: true
};

// "ns:name", or "e.ns:name" for an event given to $A.get.
var REF = /^(e\.)?([A-Za-z_]\w*):([A-Za-z_]\w*)$/;

function parse(source) {
	try {
		return acorn.parse(source, OPTIONS);
	} catch (e) {
		// A file being edited is often broken: the tolerant parser still gives its structure.
		return loose.parse(source, OPTIONS);
	}
}

function keyName(key) {
	if (!key) {
		return null;
	}
	if (key.type === 'Identifier') {
		return key.name;
	}
	if (key.type === 'Literal') {
		return String(key.value);
	}
	return null;
}

function isFunction(node) {
	return node && (node.type === 'FunctionExpression' || node.type === 'ArrowFunctionExpression' ||
			node.type === 'FunctionDeclaration');
}

function argNames(fn) {
	return fn.params.map(function (p) {
		if (p.type === 'Identifier') {
			return p.name;
		}
		if (p.type === 'AssignmentPattern' && p.left.type === 'Identifier') {
			return p.left.name;
		}
		return '?';
	});
}

function member(prop) {
	var value = prop.value;
	return {
		method: keyName(prop.key),
		args: isFunction(value) ? argNames(value) : [],
		start: prop.key.start,
		end: prop.key.end,
		property: !isFunction(value)
	};
}

// The object literal that a component's file consists of: ({ a: function () {}, ... })
function topObject(ast) {
	for (var i = 0; i < ast.body.length; i++) {
		var st = ast.body[i];
		if (st.type === 'ExpressionStatement' && st.expression.type === 'ObjectExpression') {
			return st.expression;
		}
	}
	return null;
}

function componentMethods(ast) {
	var obj = topObject(ast);
	if (!obj) {
		return [];
	}
	return obj.properties.filter(function (p) {
		return p.type === 'Property' && keyName(p.key) !== null;
	}).map(member);
}

// The members of an object literal, with the members of nested object literals as children.
function objectChildren(obj) {
	return obj.properties.filter(function (p) {
		return p.type === 'Property' && keyName(p.key) !== null;
	}).map(function (p) {
		var m = member(p);
		if (p.value.type === 'ObjectExpression') {
			m.children = objectChildren(p.value);
		} else if (isFunction(p.value)) {
			m.children = returnedChildren(p.value);
		}
		return m;
	});
}

// The members of the object literals a function returns (not counting inner functions).
function returnedChildren(fn) {
	var children = [];
	if (fn.body.type === 'ObjectExpression') {
		return objectChildren(fn.body);
	}
	walk.recursive(fn.body, null, {
		Function: function () {},
		ReturnStatement: function (node) {
			if (node.argument && node.argument.type === 'ObjectExpression') {
				children = children.concat(objectChildren(node.argument));
			}
		}
	});
	return children;
}

// A library's JS file: function name(imports) { return { ... }; }
function libraryMethods(ast) {
	var children = [];
	ast.body.forEach(function (st) {
		var fn = null;
		var name = null;
		if (st.type === 'FunctionDeclaration') {
			fn = st;
		} else if (st.type === 'ExpressionStatement' && isFunction(st.expression)) {
			fn = st.expression;
		} else if (st.type === 'VariableDeclaration') {
			st.declarations.forEach(function (d) {
				if (isFunction(d.init)) {
					fn = d.init;
					name = d.id;
				}
			});
		}
		if (fn) {
			var id = name || fn.id;
			children.push({
				method: id ? id.name : null,
				args: argNames(fn),
				start: id ? id.start : fn.start,
				end: id ? id.end : fn.end,
				property: false,
				children: returnedChildren(fn)
			});
		}
	});
	return { children: children };
}

function strings(ast) {
	var found = [];
	walk.full(ast, function (node) {
		if (node.type === 'Literal' && typeof node.value === 'string') {
			var m = REF.exec(node.value);
			if (m) {
				// The range covers ns:name inside the quotes.
				var start = node.start + 1 + (m[1] ? m[1].length : 0);
				found.push({ ns: m[2], name: m[3], start: start, end: node.end - 1 });
			}
		}
	});
	return found;
}

exports.parser = function (source, isLibrary) {
	var ast = parse(source);
	return {
		strings: strings(ast),
		methods: isLibrary ? libraryMethods(ast) : componentMethods(ast)
	};
};
