"""WAF v2 (json1.1, signs as wafv2): ListWebACLs."""
from awsstub import listing

SERVICE = "wafv2"
ALIASES = ["waf"]
PROTOCOL = "json1.1"
TARGET_PREFIX = "AWSWAF_20190729"


def list_web_acls(req):
    scope = req.get("Scope")
    rows, nxt = listing(req, "webAcls", "NextMarker", "Limit", default=100, where=lambda a: a.get("Scope", "REGIONAL") == scope,
                        shape=lambda a: {k: v for k, v in a.items() if k != "Scope"})
    return {"WebACLs": rows, "NextMarker": nxt}


OPERATIONS = {"ListWebACLs": list_web_acls}
