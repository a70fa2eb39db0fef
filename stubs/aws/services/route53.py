"""Stands in for Amazon Route 53 (REST XML, global): hosted zones and record sets in DNS order."""
from awsstub import XmlDoc, XmlList
from awsreads import operations, page, strip

SERVICE = "route53"
PROTOCOL = "rest-xml"
XMLNS = "https://route53.amazonaws.com/doc/2013-04-01/"
ROUTES = [
    ("GET", r"/2013-04-01/hostedzone/?", "ListHostedZones"),
    ("GET", r"/2013-04-01/hostedzone/(?P<Id>[^/]+)/rrset/?", "ListResourceRecordSets"),
]


def _zones(ctx):
    return ctx.data("route53")["HostedZones"]


def ListHostedZones(p, ctx):
    zones = [dict(strip(z, "ResourceRecordSets"), ResourceRecordSetCount=len(z["ResourceRecordSets"])) for z in _zones(ctx)]
    start = next((i for i, z in enumerate(zones) if z["Id"].split("/")[-1] == (p.get("marker") or "").split("/")[-1]), 0)
    size = int(p.get("maxitems") or 100)
    rows = zones[start:start + size]
    more = start + size < len(zones)
    return XmlDoc("ListHostedZonesResponse", {"HostedZones": XmlList("HostedZone", rows), "Marker": p.get("marker"), "IsTruncated": more,
                                              "MaxItems": str(size), "NextMarker": zones[start + size]["Id"].split("/")[-1] if more else None})


def ListResourceRecordSets(p, ctx):
    zone_id = (p.get("Id") or "").split("/")[-1]
    zone = next((z for z in _zones(ctx) if z["Id"].split("/")[-1] == zone_id), None)
    if zone is None:
        raise ctx.error(404, "NoSuchHostedZone", "No hosted zone found with ID: %s" % zone_id)
    records = zone["ResourceRecordSets"]
    # A page starts at the record named by StartRecordName/Type/Identifier, as Route 53 pages.
    key = (p.get("name"), p.get("type"), p.get("identifier"))
    start = 0
    if key[0]:
        start = next((i for i, r in enumerate(records) if r["Name"] == key[0] and (not key[1] or r["Type"] == key[1])
                      and (not key[2] or r.get("SetIdentifier") == key[2])), len(records))
    size = min(int(p.get("maxitems") or 300), int(ctx.data("route53").get("pageSize") or 300))
    rows = [dict(r, ResourceRecords=XmlList("ResourceRecord", r["ResourceRecords"])) if "ResourceRecords" in r else r for r in records[start:start + size]]
    answer = {"ResourceRecordSets": XmlList("ResourceRecordSet", rows), "IsTruncated": start + size < len(records), "MaxItems": str(size)}
    if answer["IsTruncated"]:
        nxt = records[start + size]
        answer.update(NextRecordName=nxt["Name"], NextRecordType=nxt["Type"], NextRecordIdentifier=nxt.get("SetIdentifier"))
    return XmlDoc("ListResourceRecordSetsResponse", answer)


OPERATIONS = operations(globals(), "ListHostedZones", "ListResourceRecordSets")
