"""EventBridge (json1.1, signs as events): ListEventBuses, ListRules."""
from awsstub import listing

SERVICE = "events"
ALIASES = ["eventbridge"]
PROTOCOL = "json1.1"
TARGET_PREFIX = "AWSEvents"


def list_event_buses(req):
    prefix = req.get("NamePrefix", "")
    rows, nxt = listing(req, "eventBuses", "NextToken", "Limit", default=100, where=lambda b: b["Name"].startswith(prefix))
    return {"EventBuses": rows, "NextToken": nxt}


OPERATIONS = {"ListEventBuses": list_event_buses}


def list_rules(req):
    bus, prefix = req.get("EventBusName", "default"), req.get("NamePrefix", "")
    rows, nxt = listing(req, "rules", "NextToken", "Limit", default=100, where=lambda r: r.get("EventBusName", "default") == bus and r["Name"].startswith(prefix))
    return {"Rules": rows, "NextToken": nxt}


OPERATIONS["ListRules"] = list_rules
