"""Stands in for Elastic Load Balancing v2 (query protocol): load balancers, listeners, target groups and target health."""
from awsreads import operations, cap, page, strip

SERVICE = "elasticloadbalancing"
PROTOCOL = "query"
XMLNS = "http://elasticloadbalancing.amazonaws.com/doc/2015-12-01/"
DATA = "elb"


def _rows(ctx, kind):
    return ctx.data("elb").get(ctx.region, {}).get(kind, [])


def DescribeLoadBalancers(p, ctx):
    arns, names = p.get("LoadBalancerArns") or [], p.get("Names") or []
    found = [b for b in _rows(ctx, "LoadBalancers") if (not arns or b["LoadBalancerArn"] in arns) and (not names or b["LoadBalancerName"] in names)]
    if (arns or names) and not found:
        raise ctx.error(400, "LoadBalancerNotFound", "One or more load balancers not found")
    rows, marker = page(found, p.get("Marker"), cap(p.get("PageSize"), 400))
    return {"LoadBalancers": rows, "NextMarker": marker}


def DescribeListeners(p, ctx):
    found = [l for l in _rows(ctx, "Listeners") if l["LoadBalancerArn"] == p.get("LoadBalancerArn")]
    rows, marker = page(found, p.get("Marker"), cap(p.get("PageSize"), 400))
    return {"Listeners": rows, "NextMarker": marker}


def DescribeTargetGroups(p, ctx):
    arns = p.get("TargetGroupArns") or []
    found = [strip(g, "Targets") for g in _rows(ctx, "TargetGroups")
             if (not arns or g["TargetGroupArn"] in arns) and (not p.get("LoadBalancerArn") or p["LoadBalancerArn"] in g.get("LoadBalancerArns", []))]
    rows, marker = page(found, p.get("Marker"), cap(p.get("PageSize"), 400))
    return {"TargetGroups": rows, "NextMarker": marker}


def DescribeTargetHealth(p, ctx):
    for g in _rows(ctx, "TargetGroups"):
        if g["TargetGroupArn"] == p.get("TargetGroupArn"):
            return {"TargetHealthDescriptions": [dict(t, HealthCheckPort=str(t["Target"]["Port"])) for t in g.get("Targets", [])]}
    raise ctx.error(400, "TargetGroupNotFound", "Target groups '%s' not found" % p.get("TargetGroupArn"))


OPERATIONS = operations(globals(), "DescribeLoadBalancers", "DescribeListeners", "DescribeTargetGroups", "DescribeTargetHealth")
