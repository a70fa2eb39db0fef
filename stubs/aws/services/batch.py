"""Batch (rest-json): DescribeJobQueues, DescribeComputeEnvironments."""
from awsstub import listing

SERVICE = "batch"
PROTOCOL = "rest-json"
ROUTES = [("POST", r"/v1/describejobqueues", "DescribeJobQueues"), ("POST", r"/v1/describecomputeenvironments", "DescribeComputeEnvironments")]


def describe_job_queues(req):
    names = req.get("jobQueues") or []
    rows, nxt = listing(req, "jobQueues", "nextToken", "maxResults", default=100,
                        where=lambda q: not names or q["jobQueueName"] in names or q["jobQueueArn"] in names)
    return {"jobQueues": rows, "nextToken": nxt}


def describe_compute_environments(req):
    names = req.get("computeEnvironments") or []
    rows, nxt = listing(req, "computeEnvironments", "nextToken", "maxResults", default=100,
                        where=lambda c: not names or c["computeEnvironmentName"] in names or c["computeEnvironmentArn"] in names)
    return {"computeEnvironments": rows, "nextToken": nxt}


OPERATIONS = {"DescribeJobQueues": describe_job_queues, "DescribeComputeEnvironments": describe_compute_environments}
