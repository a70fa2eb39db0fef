#!/usr/bin/env python3
"""Stand-in for the AWS API (every service endpoint the AWS SDK for Java 2.40.2 calls), for one account.

One local HTTP server on 127.0.0.1 that the program reaches through AWS_ENDPOINT_URL. It tells the service from the
SigV4 signing service in the Authorization header (or X-Amz-Credential), and the operation from X-Amz-Target (JSON),
Action (query) or method + path (REST). Services are modules in services/; their data is in data/. Usage:
server.py [--port N]; --port 0 (the default) prints the chosen port.
"""
import argparse
import base64
import importlib.util
import json
import os
import re
import sys
import traceback
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
import awsstub  # noqa: E402
from awsstub import AwsError, Raw, Request  # noqa: E402

MODULES = {}  # signing name -> [module]


def load_modules():
    folder = os.path.join(HERE, "services")
    for name in sorted(os.listdir(folder)):
        if not name.endswith(".py") or name.startswith("_"):
            continue
        spec = importlib.util.spec_from_file_location("svc_" + name[:-3], os.path.join(folder, name))
        module = importlib.util.module_from_spec(spec)
        spec.loader.exec_module(module)
        for signing in [module.SERVICE] + list(getattr(module, "ALSO_SIGNS", [])):
            MODULES.setdefault(signing, []).append(module)


SCOPE = re.compile(r"Credential=([^/,\s]+)/\d{8}/([^/]+)/([^/]+)/aws4_request")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "aws-stand-in"

    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self.handle_call()

    do_POST = do_PUT = do_DELETE = do_HEAD = do_PATCH = do_GET

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def handle_call(self):
        body = self.read_body()
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qs(url.query, keep_blank_values=True)
        match = SCOPE.search(self.headers.get("Authorization", "")) or SCOPE.search(
            "Credential=" + (query.get("X-Amz-Credential") or [""])[0])
        key_id, region, signing = (match.group(1), match.group(2), match.group(3)) if match else (None, None, None)
        req = Request(self.command, urllib.parse.unquote(url.path), query, dict(self.headers.items()), body,
                      signing, region, key_id)
        try:
            module, operation = self.find(req)
            req.module, req.operation = module, operation
            req.protocol = module.PROTOCOL
            req.parse()
            awsstub.authorize(req)
            result = module.OPERATIONS[operation](req)
            status, headers, payload = awsstub.serialize(req, result)
        except AwsError as e:
            status, headers, payload = awsstub.serialize_error(req, e)
        except Exception as e:  # a fault of the stand-in: answered as a 500 so the SDK shows it
            traceback.print_exc()
            status, headers, payload = awsstub.serialize_error(req, AwsError("InternalFailure", "stand-in fault: %s" % e, 500))
        sys.stderr.write("aws %s %s %s %s -> %d\n" % (req.signing, req.operation, req.region, req.key_id, status))
        self.send_response(status)
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(payload)))
        self.send_header("x-amzn-RequestId", awsstub.REQUEST_ID)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(payload)

    def find(self, req):
        """The module and operation the request is for."""
        candidates = MODULES.get(req.signing, []) if req.signing else [m for ms in MODULES.values() for m in ms if getattr(m, "UNSIGNED", False)]
        if not candidates:
            raise AwsError("UnrecognizedClientException", "The stand-in has no service signed as %s." % req.signing, 400)
        target = req.headers.get("X-Amz-Target") or req.headers.get("x-amz-target")
        action = None
        if not target and req.method == "POST" and "x-www-form-urlencoded" in req.headers.get("Content-Type", ""):
            action = (urllib.parse.parse_qs(req.body.decode()).get("Action") or [None])[0]
        if not target and not action:
            action = (req.query.get("Action") or [None])[0]  # a presigned GET (EKS tokens)
        for module in candidates:
            proto = module.PROTOCOL
            if target and proto in ("json1.0", "json1.1", "cbor"):
                prefix, _, op = target.rpartition(".")
                if prefix == module.TARGET_PREFIX and op in module.OPERATIONS:
                    return module, op
            elif action and proto in ("query", "ec2"):
                if action in module.OPERATIONS:
                    return module, action
            elif proto in ("rest-json", "rest-xml"):
                for route in module.ROUTES:
                    method, pattern, op = route[:3]
                    needs = route[3] if len(route) > 3 else ()
                    m = re.fullmatch(pattern, req.path)
                    if method == req.method and m and all(q in req.query for q in needs):
                        req.path_params = {k: urllib.parse.unquote(v) for k, v in m.groupdict().items() if v is not None}
                        return module, op
        what = target or action or "%s %s" % (req.method, req.path)
        req.protocol = candidates[0].PROTOCOL
        raise AwsError("UnknownOperationException", "The stand-in does not answer %s %s." % (req.signing, what), 400)


def main():
    parser = argparse.ArgumentParser(description="AWS API stand-in")
    parser.add_argument("--port", type=int, default=0)
    args = parser.parse_args()
    awsstub.load_data(os.path.join(HERE, "data"))
    load_modules()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
