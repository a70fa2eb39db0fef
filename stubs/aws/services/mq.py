"""Amazon MQ (rest-json): ListBrokers."""
from awsstub import listing

SERVICE = "mq"
PROTOCOL = "rest-json"
ROUTES = [("GET", r"/v1/brokers", "ListBrokers")]


def list_brokers(req):
    rows, nxt = listing(req, "brokers", "nextToken", "maxResults", default=20)
    return {"brokerSummaries": rows, "nextToken": nxt}


OPERATIONS = {"ListBrokers": list_brokers}
