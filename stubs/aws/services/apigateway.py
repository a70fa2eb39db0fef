"""API Gateway (rest-json; v1 and v2 both sign as apigateway): GetRestApis, GetApis."""
from awsstub import listing

SERVICE = "apigateway"
ALIASES = ["apigatewayv2"]
PROTOCOL = "rest-json"
ROUTES = [("GET", r"/restapis", "GetRestApis"), ("GET", r"/v2/apis", "GetApis")]


def get_rest_apis(req):
    apis, nxt = listing(req, "restApis", "position", "limit", default=25, times=("createdDate",))
    return {"item": apis, "position": nxt}


def get_apis(req):
    apis, nxt = listing(req, "apis", "nextToken", "maxResults")  # v2 dates are ISO 8601 on the wire
    return {"items": apis, "nextToken": nxt}


OPERATIONS = {"GetRestApis": get_rest_apis, "GetApis": get_apis}
