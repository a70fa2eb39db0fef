"""Athena (json1.1): ListWorkGroups."""
from awsstub import listing

SERVICE = "athena"
PROTOCOL = "json1.1"
TARGET_PREFIX = "AmazonAthena"


def list_work_groups(req):
    rows, nxt = listing(req, "workGroups", "NextToken", "MaxResults", default=50, times=("CreationTime",))
    return {"WorkGroups": rows, "NextToken": nxt}


OPERATIONS = {"ListWorkGroups": list_work_groups}
