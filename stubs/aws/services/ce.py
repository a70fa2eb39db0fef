"""Stands in for AWS Cost Explorer (JSON 1.1): daily costs by service and the month's forecast."""
import datetime

from awsreads import operations, page

SERVICE = "ce"
PROTOCOL = "json1.1"
TARGET_PREFIX = "AWSInsightsIndexService"


def _days(p, ctx):
    period = p.get("TimePeriod") or {}
    try:
        start, end = datetime.date.fromisoformat(period["Start"]), datetime.date.fromisoformat(period["End"])
    except (KeyError, ValueError):
        raise ctx.error(400, "ValidationException", "TimePeriod needs Start and End dates (yyyy-MM-dd).")
    if end <= start:
        raise ctx.error(400, "ValidationException", "Start date must be before End date.")
    return [start + datetime.timedelta(days=i) for i in range((end - start).days)]


def _cost(service, day):
    return service["daily"] if day >= datetime.date.fromisoformat(service["since"]) else 0.0


def GetCostAndUsage(p, ctx):
    data = ctx.data("ce")
    if p.get("Granularity") != "DAILY" or [g.get("Key") for g in p.get("GroupBy") or []] not in ([], ["SERVICE"]):
        raise ctx.error(400, "ValidationException", "This stand-in answers DAILY costs, grouped by SERVICE or not at all.")
    metrics = p.get("Metrics") or ["UnblendedCost"]
    days, nxt = page(_days(p, ctx), p.get("NextPageToken"), data.get("pageDays"))
    unit = data.get("currency", "USD")
    results = []
    for day in days:
        period = {"Start": day.isoformat(), "End": (day + datetime.timedelta(days=1)).isoformat()}
        groups = [{"Keys": [s["service"]], "Metrics": {m: {"Amount": "%.2f" % _cost(s, day), "Unit": unit} for m in metrics}} for s in data["services"]]
        total = {m: {"Amount": "%.2f" % sum(_cost(s, day) for s in data["services"]), "Unit": unit} for m in metrics}
        results.append({"TimePeriod": period, "Total": {} if p.get("GroupBy") else total, "Groups": groups if p.get("GroupBy") else [], "Estimated": False})
    return {"ResultsByTime": results, "NextPageToken": nxt, "GroupDefinitions": p.get("GroupBy") or []}


def GetCostForecast(p, ctx):
    data = ctx.data("ce")
    days = _days(p, ctx)
    total = sum(_cost(s, d) for s in data["services"] for d in days)
    unit = data.get("currency", "USD")
    return {"Total": {"Amount": "%.2f" % total, "Unit": unit},
            "ForecastResultsByTime": [{"TimePeriod": {"Start": days[0].isoformat(), "End": (days[-1] + datetime.timedelta(days=1)).isoformat()},
                                       "MeanValue": "%.2f" % total, "PredictionIntervalLowerBound": "%.2f" % (total * 0.9),
                                       "PredictionIntervalUpperBound": "%.2f" % (total * 1.1)}]}


OPERATIONS = operations(globals(), "GetCostAndUsage", "GetCostForecast")
