"""Glue (json1.1): GetDatabases, GetJobs."""
from awsstub import listing

SERVICE = "glue"
PROTOCOL = "json1.1"
TARGET_PREFIX = "AWSGlue"


def get_databases(req):
    rows, nxt = listing(req, "databases", "NextToken", "MaxResults", default=100, times=("CreateTime",))
    return {"DatabaseList": rows, "NextToken": nxt}


OPERATIONS = {"GetDatabases": get_databases}


def get_jobs(req):
    rows, nxt = listing(req, "jobs", "NextToken", "MaxResults", default=100, times=("CreatedOn", "LastModifiedOn"))
    return {"Jobs": rows, "NextToken": nxt}


OPERATIONS["GetJobs"] = get_jobs
