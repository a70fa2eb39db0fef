"""Stands in for Amazon CloudWatch Logs (JSON 1.1): log groups, their streams, and filtered events."""
import re

from awsreads import operations, cap, page

SERVICE = "logs"
PROTOCOL = "json1.1"
TARGET_PREFIX = "Logs_20140328"


def _groups(ctx):
    return ctx.data("logs").get(ctx.region, {}).get("logGroups", [])


def _group(ctx, name):
    for g in _groups(ctx):
        if g["logGroupName"] == name:
            return g
    raise ctx.error(400, "ResourceNotFoundException", "The specified log group does not exist.")


def _arn(ctx, name):
    return "arn:aws:logs:%s:%s:log-group:%s" % (ctx.region, ctx.account, name)


def _events(ctx, group):
    """The group's events with their timestamps, oldest first."""
    now_ms = int(ctx.now * 1000)
    rows = [dict(e, timestamp=now_ms - int(e["ago"]) * 1000) for e in group.get("events", [])]
    return sorted(rows, key=lambda e: e["timestamp"])


def DescribeLogGroups(p, ctx):
    prefix = p.get("logGroupNamePrefix") or ""
    found = [g for g in _groups(ctx) if g["logGroupName"].startswith(prefix)]
    rows, nxt = page(found, p.get("nextToken"), cap(p.get("limit"), 50))
    return {"logGroups": [dict({"logGroupName": g["logGroupName"], "arn": _arn(ctx, g["logGroupName"]) + ":*", "storedBytes": g.get("storedBytes", 0)},
                               **({"retentionInDays": g["retentionInDays"]} if "retentionInDays" in g else {})) for g in rows],
            "nextToken": nxt}


def DescribeLogStreams(p, ctx):
    group = _group(ctx, p.get("logGroupName"))
    events = _events(ctx, group)
    streams = []
    for name in group.get("streams", []):
        times = [e["timestamp"] for e in events if e["stream"] == name]
        s = {"logStreamName": name, "arn": "%s:log-stream:%s" % (_arn(ctx, group["logGroupName"]), name)}
        if times:
            s.update(firstEventTimestamp=min(times), lastEventTimestamp=max(times))
        streams.append(s)
    if p.get("orderBy") == "LastEventTime":
        streams.sort(key=lambda s: s.get("lastEventTimestamp", 0), reverse=bool(p.get("descending")))
    else:
        streams.sort(key=lambda s: s["logStreamName"], reverse=bool(p.get("descending")))
    rows, nxt = page(streams, p.get("nextToken"), cap(p.get("limit"), ctx.data("logs").get("pageSize")))
    return {"logStreams": rows, "nextToken": nxt}


def _pattern(text):
    """A filter pattern as a test of one message: terms all present, ?terms any present, -terms absent."""
    if not text or not text.strip():
        return lambda m: True
    if text.strip().startswith(("{", "[")):
        raise ValueError("This stand-in reads term patterns only.")
    terms = re.findall(r'([?-]?)(?:"([^"]*)"|(\S+))', text)
    need = [q or w for s, q, w in terms if s == ""]
    some = [q or w for s, q, w in terms if s == "?"]
    never = [q or w for s, q, w in terms if s == "-"]
    return lambda m: all(t in m for t in need) and (not some or any(t in m for t in some)) and not any(t in m for t in never)


def FilterLogEvents(p, ctx):
    group = _group(ctx, p.get("logGroupName"))
    try:
        test = _pattern(p.get("filterPattern"))
    except ValueError as e:
        raise ctx.error(400, "InvalidParameterException", str(e))
    start, end = p.get("startTime"), p.get("endTime")
    found = [e for e in _events(ctx, group)
             if (start is None or e["timestamp"] >= start) and (end is None or e["timestamp"] <= end) and test(e["message"])]
    rows, nxt = page(found, p.get("nextToken"), cap(p.get("limit"), ctx.data("logs").get("pageSize")))
    return {"events": [{"logStreamName": e["stream"], "timestamp": e["timestamp"], "ingestionTime": e["timestamp"] + 500,
                        "message": e["message"], "eventId": "%d-%d" % (e["timestamp"], i)} for i, e in enumerate(rows)],
            "nextToken": nxt}


OPERATIONS = operations(globals(), "DescribeLogGroups", "DescribeLogStreams", "FilterLogEvents")
