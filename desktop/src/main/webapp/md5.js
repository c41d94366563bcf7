/*
 * MD5 (RFC 1321) of a string's UTF-8 bytes, as 32 lowercase hex digits - the form the server stores
 * passwords in (DigestUtils.md5Hex / UserDao.toMD5).
 * md5(str)     - called by the help desk client (AppGlobal.md5 -> $wnd.md5) and the login pages
 * calcMD5(str) - called by the desktop client (AppGlobal.md5 -> $wnd.calcMD5)
 */
(function (w) {
    var S = [7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
             5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
             4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
             6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21];
    var K = [];
    for (var i = 0; i < 64; i++) {
        K[i] = Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296) | 0;
    }

    function utf8Bytes(str) {
        var s = unescape(encodeURIComponent(str == null ? "" : String(str)));
        var b = [];
        for (var i = 0; i < s.length; i++) b.push(s.charCodeAt(i));
        return b;
    }

    function md5(str) {
        var bytes = utf8Bytes(str);
        var bitLen = bytes.length * 8;
        bytes.push(0x80);
        while (bytes.length % 64 != 56) bytes.push(0);
        // length in bits, 64-bit little endian
        for (var i = 0; i < 8; i++) {
            bytes.push(i < 4 ? (bitLen >>> (8 * i)) & 0xff : (i == 4 ? Math.floor(bitLen / 4294967296) & 0xff : 0));
        }

        var a0 = 0x67452301, b0 = 0xefcdab89 | 0, c0 = 0x98badcfe | 0, d0 = 0x10325476;
        var M = new Array(16);
        for (var off = 0; off < bytes.length; off += 64) {
            for (var j = 0; j < 16; j++) {
                var p = off + j * 4;
                M[j] = bytes[p] | (bytes[p + 1] << 8) | (bytes[p + 2] << 16) | (bytes[p + 3] << 24);
            }
            var A = a0, B = b0, C = c0, D = d0;
            for (var k = 0; k < 64; k++) {
                var F, g;
                if (k < 16) { F = (B & C) | (~B & D); g = k; }
                else if (k < 32) { F = (D & B) | (~D & C); g = (5 * k + 1) % 16; }
                else if (k < 48) { F = B ^ C ^ D; g = (3 * k + 5) % 16; }
                else { F = C ^ (B | ~D); g = (7 * k) % 16; }
                var t = D;
                D = C;
                C = B;
                var x = (A + F + K[k] + M[g]) | 0;
                B = (B + ((x << S[k]) | (x >>> (32 - S[k])))) | 0;
                A = t;
            }
            a0 = (a0 + A) | 0; b0 = (b0 + B) | 0; c0 = (c0 + C) | 0; d0 = (d0 + D) | 0;
        }

        var out = "", words = [a0, b0, c0, d0];
        for (var n = 0; n < 4; n++) {
            for (var q = 0; q < 4; q++) {
                var v = (words[n] >>> (8 * q)) & 0xff;
                out += (v < 16 ? "0" : "") + v.toString(16);
            }
        }
        return out;
    }

    w.md5 = md5;
    w.calcMD5 = md5;
})(window);
