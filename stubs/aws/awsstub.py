"""Shared parts of the AWS API stand-in (stubs/aws/server.py): the request, data, errors, paging, and the wire
formats of each protocol (query, ec2, json1.0/1.1, rest-json, rest-xml, Kinesis CBOR)."""
import base64
import datetime
import json
import os
import struct
import urllib.parse
from xml.sax.saxutils import escape

REQUEST_ID = "11111111-2222-3333-4444-555555555555"
DATA = {}


def load_data(folder):
    for name in sorted(os.listdir(folder)):
        if name.endswith(".json"):
            with open(os.path.join(folder, name)) as f:
                DATA[name[:-5]] = json.load(f)


def account():
    """data/account.json: the account id, alias, known keys and denied operations."""
    return DATA.get("account", {})


class AwsError(Exception):
    def __init__(self, code, message, status=400):
        super().__init__(message)
        self.code, self.message, self.status = code, message, status


class Raw:
    """An answer sent as it is (bytes), e.g. an S3 object."""

    def __init__(self, body, content_type="application/octet-stream", status=200, headers=None):
        self.body = body if isinstance(body, bytes) else body.encode()
        self.content_type, self.status, self.headers = content_type, status, headers or {}


class XmlDoc:
    """A REST-XML answer: its root element name and content."""

    def __init__(self, root, content):
        self.root, self.content = root, content


class XmlList(list):
    """An XML list whose entries are wrapped in <member> elements named [member] (S3 <Buckets><Bucket>)."""

    def __init__(self, member, items):
        super().__init__(items)
        self.member = member


class Flat(list):
    """A flattened XML list: the entries repeat the parent element (S3 <Contents>)."""


class Ts(str):
    """A timestamp, given as ISO 8601: epoch seconds in JSON, epoch millis in CBOR, ISO in XML."""

    def epoch(self):
        return datetime.datetime.fromisoformat(self.replace("Z", "+00:00")).timestamp()


def ts(value):
    return None if value is None else Ts(value)


class Request:
    def __init__(self, method, path, query, headers, body, signing, region, key_id):
        self.method, self.path, self.query, self.body = method, path, query, body
        self.headers = {k.lower(): v for k, v in headers.items()}
        self.headers.update(headers)
        self.signing, self.region, self.key_id = signing, region or "us-east-1", key_id
        self.module = self.operation = self.protocol = None
        self.path_params = {}
        self.params = {}

    def parse(self):
        p = self.protocol
        if p in ("query", "ec2"):
            form = self.body.decode() if self.body else urllib.parse.urlsplit("?" + "&".join(
                "%s=%s" % (k, urllib.parse.quote(v)) for k, vs in self.query.items() for v in vs)).query
            self.params = unflatten(urllib.parse.parse_qsl(form, keep_blank_values=True))
        elif p in ("json1.0", "json1.1"):
            self.params = json.loads(self.body or b"{}")
        elif p == "cbor":
            self.params = cbor_decode(self.body) if self.body else {}
        else:
            self.params = {k: v[0] if len(v) == 1 else v for k, v in self.query.items()}
            if p == "rest-json" and self.body.strip():
                self.params.update(json.loads(self.body))
            self.params.update(self.path_params)

    def get(self, name, default=None):
        value = self.params.get(name)
        return default if value in (None, "") else value

    def int(self, name, default=None):
        value = self.get(name)
        return default if value is None else int(value)

    @property
    def data(self):
        """data/<module DATA, else its SERVICE>.json."""
        return DATA.get(getattr(self.module, "DATA", self.module.SERVICE), {})

    def items(self, collection, region=None):
        """The entries of [collection] in the request's region (data[region][collection]) plus data["global"]'s."""
        d = self.data
        return list(d.get(region or self.region, {}).get(collection, [])) + list(d.get("global", {}).get(collection, []))

    @property
    def caller(self):
        """The data/account.json "keys" entry of the calling access key id."""
        return account().get("keys", {}).get(self.key_id) or {}


def unflatten(pairs):
    """Query form pairs (Filters.member.1.Name=x) as nested dicts and lists ({"Filters": [{"Name": "x"}]})."""
    root = {}
    for key, value in pairs:
        node, parts = root, key.split(".")
        for part in parts[:-1]:
            node = node.setdefault(part, {})
        node[parts[-1]] = value

    def fix(node):
        if not isinstance(node, dict):
            return node
        node = {k: fix(v) for k, v in node.items()}
        if node and all(k.isdigit() for k in node):
            return [node[k] for k in sorted(node, key=int)]
        if len(node) == 1 and next(iter(node)) in ("member", "item", "entry"):
            return next(iter(node.values()))
        return node

    return fix(root)


def authorize(req):
    """Refuses an unknown access key, and an operation data/account.json marks as denied."""
    if getattr(req.module, "UNSIGNED", False):
        return
    acct = account()
    if req.key_id not in acct.get("keys", {}):
        code = "InvalidClientTokenId" if req.protocol in ("query", "rest-xml") else "UnrecognizedClientException"
        if req.protocol == "ec2":
            code = "AuthFailure"
        raise AwsError(code, "The security token included in the request is invalid.", 403)
    if req.caller.get("expired"):
        expired = ("ExpiredToken", 403) if req.protocol in ("query", "ec2", "rest-xml") else ("ExpiredTokenException", 400)
        raise AwsError(expired[0], "The security token included in the request is expired", expired[1])
    names = {req.signing, req.module.SERVICE} | set(getattr(req.module, "ALIASES", []))
    denied = list(acct.get("denied", [])) + list(req.caller.get("denied", []))
    for rule in denied:
        what, _, where = rule.partition("@")
        service, _, op = what.partition(":")
        if service in names and op in (req.operation, "*") and where in ("", req.region):
            code, status = getattr(req.module, "DENIED", None) or {
                "query": ("AccessDenied", 403), "ec2": ("UnauthorizedOperation", 403), "rest-xml": ("AccessDenied", 403),
                "rest-json": ("AccessDeniedException", 403)}.get(req.protocol, ("AccessDeniedException", 400))
            prefix = getattr(req.module, "IAM_PREFIX", req.module.SERVICE)
            raise AwsError(code, "User: %s is not authorized to perform: %s:%s with an explicit deny"
                           % (req.caller.get("arn"), prefix, req.operation), status)


def page(items, token, limit, default=None, code="InvalidNextToken"):
    """One page of [items] from [token] (an opaque offset; None for the first), [limit] or [default] long (all when
    both are None): (entries, next token or None)."""
    try:
        start = int(base64.b64decode(token).decode().split(":")[1]) if token else 0
    except Exception:
        raise AwsError(code, "The page token %s is not valid." % token, 400)
    size = int(limit or default or 0) or len(items)
    end = start + size
    return items[start:end], (base64.b64encode(("page:%d" % end).encode()).decode() if end < len(items) else None)


# ---- answers ----

def plain(value, mode):
    """The value with timestamps in [mode] (json: epoch seconds, cbor: kept), None fields dropped."""
    if isinstance(value, Ts):
        return value.epoch() if mode == "json" else value
    if isinstance(value, dict):
        return {k: plain(v, mode) for k, v in value.items() if v is not None}
    if isinstance(value, list):
        return [plain(v, mode) for v in value]
    return value


def xml(value, member):
    """XML content for [value]: dicts as elements, lists as <member>/<item> entries."""
    if isinstance(value, dict):
        out = []
        for k, v in value.items():
            if v is None:
                continue
            if isinstance(v, Flat) or (isinstance(v, list) and member is None and not isinstance(v, XmlList)):
                out.extend("<%s>%s</%s>" % (k, xml(e, member), k) for e in v)
            else:
                out.append("<%s>%s</%s>" % (k, xml(v, member), k))
        return "".join(out)
    if isinstance(value, list):
        name = value.member if isinstance(value, XmlList) else member
        return "".join("<%s>%s</%s>" % (name, xml(e, member), name) for e in value)
    if isinstance(value, bool):
        return "true" if value else "false"
    return escape(str(value))


def serialize(req, result):
    if isinstance(result, Raw):
        return result.status, dict(result.headers, **{"Content-Type": result.content_type}), result.body
    p, op = req.protocol, req.operation
    xmlns = getattr(req.module, "XMLNS", "")
    if p == "query":
        body = '<%sResponse xmlns="%s"><%sResult>%s</%sResult><ResponseMetadata><RequestId>%s</RequestId></ResponseMetadata></%sResponse>' % (
            op, xmlns, op, xml(result or {}, "member"), op, REQUEST_ID, op)
        return 200, {"Content-Type": "text/xml"}, body.encode()
    if p == "ec2":
        body = '<%sResponse xmlns="%s"><requestId>%s</requestId>%s</%sResponse>' % (op, xmlns, REQUEST_ID, xml(result or {}, "item"), op)
        return 200, {"Content-Type": "text/xml;charset=UTF-8"}, body.encode()
    if p == "rest-xml":
        doc = result if isinstance(result, XmlDoc) else XmlDoc(op + "Result", result or {})
        body = '<?xml version="1.0" encoding="UTF-8"?><%s xmlns="%s">%s</%s>' % (doc.root, xmlns, xml(doc.content, None), doc.root)
        return 200, {"Content-Type": "application/xml"}, body.encode()
    if p == "cbor":
        return 200, {"Content-Type": "application/x-amz-cbor-1.1"}, cbor_encode(plain(result or {}, "cbor"))
    kind = {"json1.0": "application/x-amz-json-1.0", "json1.1": "application/x-amz-json-1.1"}.get(p, "application/json")
    return 200, {"Content-Type": kind}, json.dumps(plain(result or {}, "json")).encode()


def serialize_error(req, e):
    p = req.protocol
    if p == "query":
        body = '<ErrorResponse xmlns="%s"><Error><Type>Sender</Type><Code>%s</Code><Message>%s</Message></Error><RequestId>%s</RequestId></ErrorResponse>' % (
            getattr(req.module, "XMLNS", ""), e.code, escape(e.message), REQUEST_ID)
        return e.status, {"Content-Type": "text/xml"}, body.encode()
    if p == "ec2":
        body = "<Response><Errors><Error><Code>%s</Code><Message>%s</Message></Error></Errors><RequestID>%s</RequestID></Response>" % (
            e.code, escape(e.message), REQUEST_ID)
        return e.status, {"Content-Type": "text/xml"}, body.encode()
    if p == "rest-xml":
        body = "<Error><Code>%s</Code><Message>%s</Message><RequestId>%s</RequestId></Error>" % (e.code, escape(e.message), REQUEST_ID)
        return e.status, {"Content-Type": "application/xml"}, body.encode()
    headers = {"x-amzn-ErrorType": e.code, "x-amzn-query-error": "%s;Sender" % e.code}
    payload = {"__type": e.code, "message": e.message, "Message": e.message}
    if p == "cbor":
        return e.status, dict(headers, **{"Content-Type": "application/x-amz-cbor-1.1"}), cbor_encode(payload)
    kind = {"json1.0": "application/x-amz-json-1.0", "json1.1": "application/x-amz-json-1.1"}.get(p, "application/json")
    return e.status, dict(headers, **{"Content-Type": kind}), json.dumps(payload).encode()


# ---- CBOR (Kinesis: AWS JSON 1.1 shapes in CBOR; timestamps are tag 1 + epoch millis) ----

def _head(major, n):
    if n < 24:
        return bytes([major << 5 | n])
    for extra, fmt in ((24, ">B"), (25, ">H"), (26, ">I"), (27, ">Q")):
        if n < 1 << (8 * struct.calcsize(fmt)):
            return bytes([major << 5 | extra]) + struct.pack(fmt, n)


def cbor_encode(v):
    if v is None:
        return b"\xf6"
    if isinstance(v, bool):
        return b"\xf5" if v else b"\xf4"
    if isinstance(v, Ts):
        return b"\xc1" + cbor_encode(int(v.epoch() * 1000))
    if isinstance(v, int):
        return _head(0, v) if v >= 0 else _head(1, -1 - v)
    if isinstance(v, float):
        return b"\xfb" + struct.pack(">d", v)
    if isinstance(v, str):
        b = v.encode()
        return _head(3, len(b)) + b
    if isinstance(v, bytes):
        return _head(2, len(v)) + v
    if isinstance(v, list):
        return _head(4, len(v)) + b"".join(cbor_encode(e) for e in v)
    if isinstance(v, dict):
        return _head(5, len(v)) + b"".join(cbor_encode(k) + cbor_encode(e) for k, e in v.items())
    raise TypeError(type(v))


def cbor_decode(data):
    def item(i):
        b = data[i]
        major, info = b >> 5, b & 31
        i += 1
        if info < 24:
            n = info
        elif info in (24, 25, 26, 27):
            size = 1 << (info - 24)
            n = int.from_bytes(data[i:i + size], "big")
            i += size
        else:
            n = None  # indefinite
        if major == 0:
            return n, i
        if major == 1:
            return -1 - n, i
        if major in (2, 3):
            if n is None:
                chunks = b""
                while data[i] != 0xff:
                    c, i = item(i)
                    chunks += c if isinstance(c, bytes) else c.encode()
                raw, i = chunks, i + 1
            else:
                raw, i = data[i:i + n], i + n
            return (raw.decode() if major == 3 else bytes(raw)), i
        if major == 4:
            out = []
            while (n is None and data[i] != 0xff) or (n is not None and len(out) < n):
                e, i = item(i)
                out.append(e)
            return out, i + (1 if n is None else 0)
        if major == 5:
            out, count = {}, 0
            while (n is None and data[i] != 0xff) or (n is not None and count < n):
                k, i = item(i)
                out[k], i = item(i)
                count += 1
            return out, i + (1 if n is None else 0)
        if major == 6:
            return item(i)
        if info == 20:
            return False, i
        if info == 21:
            return True, i
        if info in (22, 23):
            return None, i
        if info == 25:
            return _half(data[i - 2:i]), i
        if info == 26:
            return struct.unpack(">f", data[i - 4:i])[0], i
        if info == 27:
            return struct.unpack(">d", data[i - 8:i])[0], i
        raise ValueError("CBOR item %d" % b)

    return item(0)[0]


def _half(b):
    h = int.from_bytes(b, "big")
    exp, frac = (h >> 10) & 0x1f, h & 0x3ff
    val = frac * 2 ** -24 if exp == 0 else (float("inf") if exp == 31 else (1 + frac / 1024) * 2 ** (exp - 15))
    return -val if h & 0x8000 else val


def stamp(entry, *fields):
    """A copy of [entry] whose [fields] (ISO 8601 in the data) are timestamps (Ts)."""
    return {k: (ts(v) if k in fields and isinstance(v, str) else v) for k, v in entry.items()}


def listing(req, collection, token=None, limit=None, default=None, shape=None, where=None, code="InvalidNextToken", times=()):
    """One page of data collection [collection] of the request's region: the entries [where] keeps, from page token
    [token] (a request field name), [limit] (a request field name) long, else [default]; each passed through [shape].
    Answers (entries, next token or None)."""
    items = [e for e in req.items(collection) if where is None or where(e)]
    entries, nxt = page(items, req.get(token) if token else None, req.int(limit) if limit else None, default, code)
    entries = [stamp(e, *times) for e in entries] if times else entries
    return [shape(e) if shape else e for e in entries], nxt
