"""MSK (rest-json): ListClustersV2."""
from awsstub import listing

SERVICE = "kafka"
PROTOCOL = "rest-json"
ROUTES = [("GET", r"/api/v2/clusters", "ListClustersV2")]


def list_clusters_v2(req):
    prefix = req.get("clusterNameFilter", "")
    rows, nxt = listing(req, "clusters", "nextToken", "maxResults", default=10, where=lambda c: c["clusterName"].startswith(prefix))
    return {"clusterInfoList": rows, "nextToken": nxt}


OPERATIONS = {"ListClustersV2": list_clusters_v2}
