// The suggestion of each name the scene script editor offers, by name: the global functions of the
// script engine, with their parameters.
({
    decodeURI: {label: "decodeURI", kind: "Function", detail: "decodeURI(encodedURI)", insertText: "decodeURI()"},
    decodeURIComponent: {label: "decodeURIComponent", kind: "Function", detail: "decodeURIComponent(encodedURIComponent)", insertText: "decodeURIComponent()"},
    encodeURI: {label: "encodeURI", kind: "Function", detail: "encodeURI(uri)", insertText: "encodeURI()"},
    encodeURIComponent: {label: "encodeURIComponent", kind: "Function", detail: "encodeURIComponent(uriComponent)", insertText: "encodeURIComponent()"},
    escape: {label: "escape", kind: "Function", detail: "escape(string)", insertText: "escape()"},
    eval: {label: "eval", kind: "Function", detail: "eval(x)", insertText: "eval()"},
    isFinite: {label: "isFinite", kind: "Function", detail: "isFinite(number)", insertText: "isFinite()"},
    isNaN: {label: "isNaN", kind: "Function", detail: "isNaN(number)", insertText: "isNaN()"},
    parseFloat: {label: "parseFloat", kind: "Function", detail: "parseFloat(string)", insertText: "parseFloat()"},
    parseInt: {label: "parseInt", kind: "Function", detail: "parseInt(string, radix)", insertText: "parseInt()"},
    unescape: {label: "unescape", kind: "Function", detail: "unescape(string)", insertText: "unescape()"}
})
