// The global functions of the script engine (kd.isc.iscb.util.script.Script: Nashorn, ECMAScript).
declare function decodeURI(encodedURI: string): string;
declare function decodeURIComponent(encodedURIComponent: string): string;
declare function encodeURI(uri: string): string;
declare function encodeURIComponent(uriComponent: string): string;
declare function escape(string: string): string;
declare function eval(x: string): any;
declare function isFinite(number: number): boolean;
declare function isNaN(number: number): boolean;
declare function parseFloat(string: string): number;
declare function parseInt(string: string, radix?: number): number;
declare function unescape(string: string): string;
