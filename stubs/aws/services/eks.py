"""Stands in for Amazon EKS (REST JSON): clusters, node groups, Fargate profiles and add-ons."""
from awsreads import operations, cap, page, strip

SERVICE = "eks"
PROTOCOL = "rest-json"
ROUTES = [
    ("GET", r"/clusters/?", "ListClusters"),
    ("GET", r"/clusters/(?P<name>[^/]+)", "DescribeCluster"),
    ("GET", r"/clusters/(?P<clusterName>[^/]+)/node-groups/?", "ListNodegroups"),
    ("GET", r"/clusters/(?P<clusterName>[^/]+)/node-groups/(?P<nodegroupName>[^/]+)", "DescribeNodegroup"),
    ("GET", r"/clusters/(?P<clusterName>[^/]+)/fargate-profiles/?", "ListFargateProfiles"),
    ("GET", r"/clusters/(?P<clusterName>[^/]+)/fargate-profiles/(?P<fargateProfileName>[^/]+)", "DescribeFargateProfile"),
    ("GET", r"/clusters/(?P<clusterName>[^/]+)/addons/?", "ListAddons"),
    ("GET", r"/clusters/(?P<clusterName>[^/]+)/addons/(?P<addonName>[^/]+)", "DescribeAddon"),
]

PARTS = {"nodegroups": "nodegroupName", "fargateProfiles": "fargateProfileName", "addons": "addonName"}


def _cluster(ctx, name):
    for c in ctx.data("eks").get(ctx.region, {}).get("clusters", []):
        if c["name"] == name:
            return c
    raise ctx.error(404, "ResourceNotFoundException", "No cluster found for name: %s." % name)


def _part(ctx, cluster, kind, name):
    for x in _cluster(ctx, cluster).get(kind, []):
        if x[PARTS[kind]] == name:
            return dict(x, clusterName=cluster)
    raise ctx.error(404, "ResourceNotFoundException", "No %s found for name: %s." % (PARTS[kind][:-4], name))


def _names(p, ctx, kind):
    rows, nxt = page([x[PARTS[kind]] for x in _cluster(ctx, p.get("clusterName")).get(kind, [])], p.get("nextToken"), cap(p.get("maxResults"), 100))
    return rows, nxt


def ListClusters(p, ctx):
    rows, nxt = page([c["name"] for c in ctx.data("eks").get(ctx.region, {}).get("clusters", [])], p.get("nextToken"), cap(p.get("maxResults"), 100))
    return {"clusters": rows, "nextToken": nxt}


def DescribeCluster(p, ctx):
    return {"cluster": strip(_cluster(ctx, p.get("name")), *PARTS)}


def ListNodegroups(p, ctx):
    rows, nxt = _names(p, ctx, "nodegroups")
    return {"nodegroups": rows, "nextToken": nxt}


def DescribeNodegroup(p, ctx):
    return {"nodegroup": _part(ctx, p.get("clusterName"), "nodegroups", p.get("nodegroupName"))}


def ListFargateProfiles(p, ctx):
    rows, nxt = _names(p, ctx, "fargateProfiles")
    return {"fargateProfileNames": rows, "nextToken": nxt}


def DescribeFargateProfile(p, ctx):
    return {"fargateProfile": _part(ctx, p.get("clusterName"), "fargateProfiles", p.get("fargateProfileName"))}


def ListAddons(p, ctx):
    rows, nxt = _names(p, ctx, "addons")
    return {"addons": rows, "nextToken": nxt}


def DescribeAddon(p, ctx):
    return {"addon": _part(ctx, p.get("clusterName"), "addons", p.get("addonName"))}


OPERATIONS = operations(globals(), "ListClusters", "DescribeCluster", "ListNodegroups", "DescribeNodegroup", "ListFargateProfiles", "DescribeFargateProfile", "ListAddons", "DescribeAddon")
