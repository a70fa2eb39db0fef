"""Stands in for AWS X-Ray (REST JSON): the service graph, trace summaries and traces."""
import re

from awsreads import operations, epoch, page, strip

SERVICE = "xray"
PROTOCOL = "rest-json"
ROUTES = [
    ("POST", r"/ServiceGraph", "GetServiceGraph"),
    ("POST", r"/TraceSummaries", "GetTraceSummaries"),
    ("POST", r"/Traces", "BatchGetTraces"),
]


def _world(ctx):
    return ctx.data("xray").get(ctx.region, {})


def _size(ctx):
    return ctx.data("xray").get("pageSize")


def GetServiceGraph(p, ctx):
    rows, nxt = page(_world(ctx).get("Services", []), p.get("NextToken"), _size(ctx))
    return {"StartTime": epoch(p.get("StartTime")), "EndTime": epoch(p.get("EndTime")), "Services": rows, "NextToken": nxt}


def GetTraceSummaries(p, ctx):
    """Traces in the window; a filter expression service("name") keeps those through that service."""
    start, end = epoch(p.get("StartTime")), epoch(p.get("EndTime"))
    expression = p.get("FilterExpression")
    service = None
    if expression:
        m = re.fullmatch(r'\s*service\(\s*"([^"]+)"\s*\)\s*', expression)
        if not m:
            raise ctx.error(400, "InvalidRequestException", "This stand-in reads filter expressions of the form service(\"name\").")
        service = m.group(1)
    found = [t for t in _world(ctx).get("Traces", []) if start <= ctx.now - t["ago"] <= end and (service is None or service in t["services"])]
    rows, nxt = page(found, p.get("NextToken"), _size(ctx))
    summaries = [dict(strip(t, "ago", "services", "Segments"), StartTime=ctx.now - t["ago"], ServiceIds=[{"Name": s} for s in t["services"]]) for t in rows]
    return {"TraceSummaries": summaries, "ApproximateTime": ctx.now, "TracesProcessedCount": len(found), "NextToken": nxt}


def BatchGetTraces(p, ctx):
    ids = p.get("TraceIds") or []
    known = {t["Id"]: t for t in _world(ctx).get("Traces", [])}
    rows, nxt = page([i for i in ids if i in known], p.get("NextToken"), _size(ctx))
    return {"Traces": [{"Id": i, "Duration": known[i]["Duration"], "Segments": known[i]["Segments"]} for i in rows],
            "UnprocessedTraceIds": [i for i in ids if i not in known], "NextToken": nxt}


OPERATIONS = operations(globals(), "GetServiceGraph", "GetTraceSummaries", "BatchGetTraces")
