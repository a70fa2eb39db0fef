"""Redshift (query 2012-12-01): DescribeClusters."""
from awsstub import XmlList, listing

SERVICE = "redshift"
PROTOCOL = "query"
XMLNS = "http://redshift.amazonaws.com/doc/2012-12-01/"


def describe_clusters(req):
    wanted = req.get("ClusterIdentifier")
    rows, nxt = listing(req, "clusters", "Marker", "MaxRecords", default=100, where=lambda c: wanted in (None, c["ClusterIdentifier"]))
    return {"Clusters": XmlList("Cluster", rows), "Marker": nxt}


OPERATIONS = {"DescribeClusters": describe_clusters}
