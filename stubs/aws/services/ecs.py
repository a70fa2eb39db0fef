"""Stands in for Amazon ECS (JSON 1.1): clusters, services and tasks."""
from awsreads import operations, cap, page, strip

SERVICE = "ecs"
PROTOCOL = "json1.1"
TARGET_PREFIX = "AmazonEC2ContainerServiceV20141113"


def _world(ctx):
    return ctx.data("ecs").get(ctx.region, {})


def _cluster(ctx, ref):
    ref = ref or "default"
    for c in _world(ctx).get("clusters", []):
        if ref in (c["clusterName"], c["clusterArn"]):
            return c
    raise ctx.error(400, "ClusterNotFoundException", "Cluster not found.")


def _services(ctx, cluster):
    return [s for s in _world(ctx).get("services", []) if s["cluster"] == cluster["clusterName"]]


def _tasks(ctx, cluster):
    return [t for t in _world(ctx).get("tasks", []) if t["cluster"] == cluster["clusterName"]]


def ListClusters(p, ctx):
    rows, nxt = page(_world(ctx).get("clusters", []), p.get("nextToken"), cap(p.get("maxResults"), 100))
    return {"clusterArns": [c["clusterArn"] for c in rows], "nextToken": nxt}


def DescribeClusters(p, ctx):
    found, failures = [], []
    for ref in p.get("clusters") or ["default"]:
        try:
            c = _cluster(ctx, ref)
        except Exception:
            failures.append({"arn": ref, "reason": "MISSING"})
            continue
        tasks = _tasks(ctx, c)
        found.append(dict(c, activeServicesCount=len([s for s in _services(ctx, c) if s["status"] == "ACTIVE"]),
                          runningTasksCount=len([t for t in tasks if t["lastStatus"] == "RUNNING"]),
                          pendingTasksCount=len([t for t in tasks if t["lastStatus"] == "PENDING"])))
    return {"clusters": found, "failures": failures}


def ListServices(p, ctx):
    rows, nxt = page(_services(ctx, _cluster(ctx, p.get("cluster"))), p.get("nextToken"), cap(p.get("maxResults"), 10))
    return {"serviceArns": [s["serviceArn"] for s in rows], "nextToken": nxt}


def DescribeServices(p, ctx):
    c = _cluster(ctx, p.get("cluster"))
    found, failures = [], []
    for ref in p.get("services") or []:
        s = next((s for s in _services(ctx, c) if ref in (s["serviceName"], s["serviceArn"])), None)
        if s:
            found.append(dict(strip(s, "cluster"), clusterArn=c["clusterArn"]))
        else:
            failures.append({"arn": ref, "reason": "MISSING"})
    return {"services": found, "failures": failures}


def ListTasks(p, ctx):
    c = _cluster(ctx, p.get("cluster"))
    status = p.get("desiredStatus") or "RUNNING"
    found = [t for t in _tasks(ctx, c) if t["desiredStatus"] == status
             and (not p.get("serviceName") or t.get("group") == "service:" + p["serviceName"])]
    rows, nxt = page(found, p.get("nextToken"), cap(p.get("maxResults"), 100))
    return {"taskArns": [t["taskArn"] for t in rows], "nextToken": nxt}


def DescribeTasks(p, ctx):
    c = _cluster(ctx, p.get("cluster"))
    found, failures = [], []
    for ref in p.get("tasks") or []:
        t = next((t for t in _tasks(ctx, c) if ref in (t["taskArn"], t["taskArn"].rsplit("/", 1)[-1])), None)
        if t:
            found.append(dict(strip(t, "cluster"), clusterArn=c["clusterArn"]))
        else:
            failures.append({"arn": ref, "reason": "MISSING"})
    return {"tasks": found, "failures": failures}


OPERATIONS = operations(globals(), "ListClusters", "DescribeClusters", "ListServices", "DescribeServices", "ListTasks", "DescribeTasks")
