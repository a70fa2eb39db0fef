"""App Runner (json1.0): ListServices."""
from awsstub import listing

SERVICE = "apprunner"
PROTOCOL = "json1.0"
TARGET_PREFIX = "AppRunner"


def list_services(req):
    rows, nxt = listing(req, "services", "NextToken", "MaxResults", default=20, times=("CreatedAt", "UpdatedAt"))
    return {"ServiceSummaryList": rows, "NextToken": nxt}


OPERATIONS = {"ListServices": list_services}
