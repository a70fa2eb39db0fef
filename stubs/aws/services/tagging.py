"""Stands in for the Resource Groups Tagging API (JSON 1.1): tagged resources of a region."""
from awsreads import operations, cap, page

SERVICE = "tagging"
PROTOCOL = "json1.1"
TARGET_PREFIX = "ResourceGroupsTaggingAPI_20170126"


def GetResources(p, ctx):
    data = ctx.data("tagging")
    found = data.get(ctx.region, [])
    for f in p.get("TagFilters") or []:
        found = [r for r in found if any(t["Key"] == f["Key"] and (not f.get("Values") or t["Value"] in f["Values"]) for t in r["Tags"])]
    rows, nxt = page(found, p.get("PaginationToken"), cap(p.get("ResourcesPerPage"), data.get("pageSize")))
    return {"ResourceTagMappingList": rows, "PaginationToken": nxt or ""}


OPERATIONS = operations(globals(), "GetResources")
