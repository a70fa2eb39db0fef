"""MemoryDB (json1.1): DescribeClusters."""
from awsstub import listing

SERVICE = "memorydb"
PROTOCOL = "json1.1"
TARGET_PREFIX = "AmazonMemoryDB"


def describe_clusters(req):
    wanted = req.get("ClusterName")
    rows, nxt = listing(req, "clusters", "NextToken", "MaxResults", default=100, where=lambda c: wanted in (None, c["Name"]))
    return {"Clusters": rows, "NextToken": nxt}


OPERATIONS = {"DescribeClusters": describe_clusters}
