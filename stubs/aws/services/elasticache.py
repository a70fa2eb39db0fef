"""Stands in for Amazon ElastiCache (query protocol): cache clusters, replication groups and events."""
from awsstub import XmlList
from awsreads import operations, cap, iso, page, strip

SERVICE = "elasticache"
PROTOCOL = "query"
XMLNS = "http://elasticache.amazonaws.com/doc/2015-02-02/"


def _rows(ctx, kind):
    return ctx.data("elasticache").get(ctx.region, {}).get(kind, [])


def DescribeCacheClusters(p, ctx):
    wanted = p.get("CacheClusterId")
    found = [c if p.get("ShowCacheNodeInfo") else strip(c, "CacheNodes") for c in _rows(ctx, "CacheClusters") if not wanted or c["CacheClusterId"] == wanted]
    if wanted and not found:
        raise ctx.error(404, "CacheClusterNotFound", "CacheCluster not found: %s" % wanted)
    rows, marker = page(found, p.get("Marker"), cap(p.get("MaxRecords"), 100))
    return {"CacheClusters": XmlList("CacheCluster", [dict(c, CacheNodes=XmlList("CacheNode", c["CacheNodes"])) if "CacheNodes" in c else c for c in rows]), "Marker": marker}


def DescribeReplicationGroups(p, ctx):
    wanted = p.get("ReplicationGroupId")
    found = [g for g in _rows(ctx, "ReplicationGroups") if not wanted or g["ReplicationGroupId"] == wanted]
    if wanted and not found:
        raise ctx.error(404, "ReplicationGroupNotFoundFault", "ReplicationGroup not found: %s" % wanted)
    rows, marker = page(found, p.get("Marker"), cap(p.get("MaxRecords"), 100))
    return {"ReplicationGroups": XmlList("ReplicationGroup", [dict(g, MemberClusters=XmlList("ClusterId", g.get("MemberClusters", [])), NodeGroups=XmlList("NodeGroup", [dict(n, NodeGroupMembers=XmlList("NodeGroupMember", n.get("NodeGroupMembers", []))) for n in g.get("NodeGroups", [])])) for g in rows]), "Marker": marker}


def DescribeEvents(p, ctx):
    """Events of the last Duration minutes (60 when not given) about the source named."""
    since = ctx.now - 60 * int(p.get("Duration") or 60)
    found = [dict(strip(e, "ago"), Date=iso(ctx.now - e["ago"])) for e in _rows(ctx, "Events")
             if ctx.now - e["ago"] >= since
             and (not p.get("SourceIdentifier") or e["SourceIdentifier"] == p["SourceIdentifier"])
             and (not p.get("SourceType") or e["SourceType"] == p["SourceType"])]
    rows, marker = page(found, p.get("Marker"), cap(p.get("MaxRecords"), 100))
    return {"Events": XmlList("Event", rows), "Marker": marker}


OPERATIONS = operations(globals(), "DescribeCacheClusters", "DescribeReplicationGroups", "DescribeEvents")
