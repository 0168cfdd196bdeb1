// The suggestions of the scene script editor in every env: the keywords of the script language
// (ECMAScript, as the Nashorn engine of kd.isc.iscb.util.script.Script reserves them).
["break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete", "do", "else",
    "enum", "export", "extends", "false", "finally", "for", "function", "if", "import", "in", "instanceof",
    "new", "null", "return", "super", "switch", "this", "throw", "true", "try", "typeof", "var", "void",
    "while", "with"].map(function (k) {
    return {label: k, kind: "Keyword", insertText: k};
})
