"""OpenSearch (rest-json, signs as es): ListDomainNames."""
from awsstub import listing

SERVICE = "es"
ALIASES = ["opensearch"]
PROTOCOL = "rest-json"
ROUTES = [("GET", r"/2021-01-01/domain", "ListDomainNames")]


def list_domain_names(req):
    engine = req.get("engineType")
    rows, _ = listing(req, "domains", where=lambda d: engine in (None, d.get("EngineType")),
                      shape=lambda d: {"DomainName": d["DomainName"], "EngineType": d.get("EngineType")})
    return {"DomainNames": rows}


OPERATIONS = {"ListDomainNames": list_domain_names}
