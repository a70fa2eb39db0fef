"""Stands in for AWS Lambda (REST JSON): functions and what the Lambda browser reads of one."""
from awsreads import operations, page, strip

SERVICE = "lambda"
PROTOCOL = "rest-json"
ROUTES = [
    ("GET", r"/2015-03-31/functions/?", "ListFunctions"),
    ("GET", r"/2015-03-31/event-source-mappings/?", "ListEventSourceMappings"),
    ("GET", r"/2015-03-31/functions/(?P<FunctionName>[^/]+)/aliases/?", "ListAliases"),
    ("GET", r"/2021-10-31/functions/(?P<FunctionName>[^/]+)/urls/?", "ListFunctionUrlConfigs"),
]


def _functions(ctx):
    return ctx.data("lambda").get(ctx.region, {}).get("Functions", [])


def _function(ctx, name):
    for f in _functions(ctx):
        if name in (f["FunctionName"], f["FunctionArn"]):
            return f
    raise ctx.error(404, "ResourceNotFoundException", "Function not found: %s" % name)


def ListFunctions(p, ctx):
    rows, nxt = page(_functions(ctx), p.get("Marker"), p.get("MaxItems") or 50)
    return {"Functions": [strip(f, "EventSourceMappings", "Aliases", "FunctionUrlConfigs") for f in rows], "NextMarker": nxt}


def ListEventSourceMappings(p, ctx):
    f = _function(ctx, p.get("FunctionName"))
    rows, nxt = page([dict(m, FunctionArn=f["FunctionArn"]) for m in f.get("EventSourceMappings", [])], p.get("Marker"), p.get("MaxItems") or 100)
    return {"EventSourceMappings": rows, "NextMarker": nxt}


def ListAliases(p, ctx):
    rows, nxt = page(_function(ctx, p.get("FunctionName")).get("Aliases", []), p.get("Marker"), p.get("MaxItems") or 50)
    return {"Aliases": rows, "NextMarker": nxt}


def ListFunctionUrlConfigs(p, ctx):
    rows, nxt = page(_function(ctx, p.get("FunctionName")).get("FunctionUrlConfigs", []), p.get("Marker"), p.get("MaxItems") or 50)
    return {"FunctionUrlConfigs": rows, "NextMarker": nxt}


OPERATIONS = operations(globals(), "ListFunctions", "ListEventSourceMappings", "ListAliases", "ListFunctionUrlConfigs")
