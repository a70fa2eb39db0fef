"""CloudFront (rest-xml, global): ListDistributions."""
from awsstub import XmlDoc, XmlList, listing

SERVICE = "cloudfront"
PROTOCOL = "rest-xml"
XMLNS = "http://cloudfront.amazonaws.com/doc/2020-05-31/"
ROUTES = [("GET", r"/2020-05-31/distribution", "ListDistributions")]


def summary(d):
    return dict(d, Aliases={"Quantity": len(d.get("Aliases", [])), "Items": XmlList("CNAME", d.get("Aliases", []))},
                Origins={"Quantity": len(d.get("Origins", [])), "Items": XmlList("Origin", d.get("Origins", []))})


def list_distributions(req):
    rows, nxt = listing(req, "distributions", "Marker", "MaxItems", default=100, shape=summary, times=("LastModifiedTime",))
    return XmlDoc("DistributionList", {"Marker": req.get("Marker", ""), "NextMarker": nxt, "MaxItems": req.int("MaxItems", 100),
                                       "IsTruncated": nxt is not None, "Quantity": len(rows), "Items": XmlList("DistributionSummary", rows)})


OPERATIONS = {"ListDistributions": list_distributions}
