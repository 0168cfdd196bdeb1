// The tips of the scene script editor in each env: the global functions of the script engine
// (kd.isc.iscb.util.script.Script runs scripts on Nashorn, whose global functions are ECMAScript's).
[
    {text: "decodeURI"},
    {text: "decodeURIComponent"},
    {text: "encodeURI"},
    {text: "encodeURIComponent"},
    {text: "escape"},
    {text: "eval"},
    {text: "isFinite"},
    {text: "isNaN"},
    {text: "parseFloat"},
    {text: "parseInt"},
    {text: "unescape"}
]
