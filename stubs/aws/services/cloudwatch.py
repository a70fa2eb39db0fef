"""Stands in for Amazon CloudWatch (query protocol): alarms, metric listing and metric data.

A metric's datapoint at time t (a multiple of the asked period, in [StartTime, EndTime)) is the value of the data's
first segment holding t (segments name seconds before the answer: {"agoFrom", "agoTo", "value"}), else
values[(t / period) mod len(values)]; a metric with neither reports nothing."""
from awsreads import operations, cap, epoch, iso, page

SERVICE = "monitoring"
PROTOCOL = "query"
XMLNS = "http://monitoring.amazonaws.com/doc/2010-08-01/"
DATA = "cloudwatch"


def _world(ctx):
    return ctx.data("cloudwatch").get(ctx.region, {})


def _size(ctx):
    return ctx.data("cloudwatch").get("pageSize")


def DescribeAlarms(p, ctx):
    rows, nxt = page(_world(ctx).get("MetricAlarms", []), p.get("NextToken"), cap(p.get("MaxRecords"), 100))
    return {"MetricAlarms": rows, "NextToken": nxt}


def _dims(metric):
    return {d["Name"]: d["Value"] for d in metric.get("Dimensions", [])}


def ListMetrics(p, ctx):
    """Metrics of the namespace and name that carry every dimension filtered on (with its value when one is given)."""
    found = []
    for m in _world(ctx).get("Metrics", []):
        dims = _dims(m)
        if p.get("Namespace") and m["Namespace"] != p["Namespace"] or p.get("MetricName") and m["MetricName"] != p["MetricName"]:
            continue
        if all(f["Name"] in dims and (f.get("Value") is None or dims[f["Name"]] == f["Value"]) for f in p.get("Dimensions") or []):
            found.append({"Namespace": m["Namespace"], "MetricName": m["MetricName"], "Dimensions": m.get("Dimensions", [])})
    rows, nxt = page(found, p.get("NextToken"), _size(ctx))
    return {"Metrics": rows, "NextToken": nxt}


def _value(ctx, metric, t, period):
    ago = ctx.now - t
    for s in metric.get("segments", []):
        if s["agoTo"] <= ago < s["agoFrom"]:
            return s["value"]
    values = metric.get("values")
    return values[int(t // period) % len(values)] if values else None


def GetMetricData(p, ctx):
    start, end = epoch(p.get("StartTime")), epoch(p.get("EndTime"))
    results = []
    for q in p.get("MetricDataQueries") or []:
        stat = q.get("MetricStat")
        if not stat:
            raise ctx.error(400, "InvalidParameterValue", "This stand-in answers MetricStat queries only.")
        want = stat["Metric"]
        period = int(stat["Period"])
        metric = next((m for m in _world(ctx).get("Metrics", []) if m["Namespace"] == want.get("Namespace")
                       and m["MetricName"] == want.get("MetricName") and _dims(m) == _dims(want)), None)
        points = []
        if metric:
            t = -(-start // period) * period
            while t < end:
                # A point stands for the period that starts at t, so it is only given once that period has begun.
                v = _value(ctx, metric, t, period) if t <= ctx.now else None
                if v is not None:
                    points.append((t, v))
                t += period
        if p.get("ScanBy") != "TimestampAscending":
            points.reverse()
        results.append({"Id": q["Id"], "Label": want.get("MetricName"), "StatusCode": "Complete",
                        "Timestamps": [iso(t) for t, _ in points], "Values": [float(v) for _, v in points]})
    rows, nxt = page(results, p.get("NextToken"), _size(ctx))
    return {"MetricDataResults": rows, "NextToken": nxt, "Messages": []}


OPERATIONS = operations(globals(), "DescribeAlarms", "ListMetrics", "GetMetricData")
