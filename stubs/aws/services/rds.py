"""Stands in for Amazon RDS (query protocol): instances, clusters, snapshots and events."""
from awsstub import XmlList
from awsreads import operations, lst, cap, iso, matches, page, strip

SERVICE = "rds"
PROTOCOL = "query"
XMLNS = "http://rds.amazonaws.com/doc/2014-10-31/"

FIELDS = {"db-cluster-id": "DBClusterIdentifier", "db-instance-id": "DBInstanceIdentifier", "engine": "Engine"}


def _rows(ctx, kind):
    return ctx.data("rds").get(ctx.region, {}).get(kind, [])


def _describe(p, ctx, kind, key, param, missing):
    wanted = p.get(param)
    try:
        found = [r for r in _rows(ctx, kind) if (not wanted or wanted in (r[key], r.get(kind[:-1] + "Arn"))) and matches(r, lst(p.get("Filters")), FIELDS)]
    except KeyError as e:
        raise ctx.error(400, "InvalidParameterValue", "Unrecognized filter name: %s" % e.args[0])
    if wanted and not found:
        raise ctx.error(404, missing, "%s %s not found." % (param, wanted))
    rows, marker = page(found, p.get("Marker"), cap(p.get("MaxRecords"), 100))
    if kind == "DBClusters":
        rows = [dict(r, DBClusterMembers=XmlList("DBClusterMember", r.get("DBClusterMembers", []))) for r in rows]
    return {kind: XmlList(kind[:-1], rows), "Marker": marker}


def DescribeDBInstances(p, ctx):
    return _describe(p, ctx, "DBInstances", "DBInstanceIdentifier", "DBInstanceIdentifier", "DBInstanceNotFound")


def DescribeDBClusters(p, ctx):
    return _describe(p, ctx, "DBClusters", "DBClusterIdentifier", "DBClusterIdentifier", "DBClusterNotFoundFault")


def DescribeDBSnapshots(p, ctx):
    owner = p.get("DBInstanceIdentifier")
    rows, marker = page([s for s in _rows(ctx, "DBSnapshots") if not owner or s["DBInstanceIdentifier"] == owner], p.get("Marker"), cap(p.get("MaxRecords"), 100))
    return {"DBSnapshots": XmlList("DBSnapshot", rows), "Marker": marker}


def DescribeDBClusterSnapshots(p, ctx):
    owner = p.get("DBClusterIdentifier")
    rows, marker = page([s for s in _rows(ctx, "DBClusterSnapshots") if not owner or s["DBClusterIdentifier"] == owner], p.get("Marker"), cap(p.get("MaxRecords"), 100))
    return {"DBClusterSnapshots": XmlList("DBClusterSnapshot", rows), "Marker": marker}


def DescribeEvents(p, ctx):
    """Events of the last Duration minutes (60 when not given) about the source named."""
    since = ctx.now - 60 * int(p.get("Duration") or 60)
    found = [dict(strip(e, "ago"), Date=iso(ctx.now - e["ago"])) for e in _rows(ctx, "Events")
             if ctx.now - e["ago"] >= since
             and (not p.get("SourceIdentifier") or e["SourceIdentifier"] == p["SourceIdentifier"])
             and (not p.get("SourceType") or e["SourceType"] == p["SourceType"])]
    rows, marker = page(found, p.get("Marker"), cap(p.get("MaxRecords"), 100))
    return {"Events": XmlList("Event", rows), "Marker": marker}


OPERATIONS = operations(globals(), "DescribeDBInstances", "DescribeDBClusters", "DescribeDBSnapshots", "DescribeDBClusterSnapshots", "DescribeEvents")
