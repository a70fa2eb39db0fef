"""Stands in for Amazon ECR (JSON 1.1): repositories and their images."""
from awsreads import operations, cap, page, strip

SERVICE = "ecr"
PROTOCOL = "json1.1"
TARGET_PREFIX = "AmazonEC2ContainerRegistry_V20150921"


def _repos(ctx):
    return ctx.data("ecr").get(ctx.region, {}).get("repositories", [])


def DescribeRepositories(p, ctx):
    names = p.get("repositoryNames") or []
    found = [strip(r, "images") for r in _repos(ctx) if not names or r["repositoryName"] in names]
    rows, nxt = page(found, p.get("nextToken"), cap(p.get("maxResults"), 1000))
    return {"repositories": rows, "nextToken": nxt}


def DescribeImages(p, ctx):
    repo = next((r for r in _repos(ctx) if r["repositoryName"] == p.get("repositoryName")), None)
    if repo is None:
        raise ctx.error(400, "RepositoryNotFoundException", "The repository with name '%s' does not exist in the registry with id '%s'" % (p.get("repositoryName"), ctx.account))
    images = [dict(i, registryId=ctx.account, repositoryName=repo["repositoryName"]) for i in repo.get("images", [])]
    rows, nxt = page(images, p.get("nextToken"), cap(p.get("maxResults"), ctx.data("ecr").get("pageSize")))
    return {"imageDetails": rows, "nextToken": nxt}


OPERATIONS = operations(globals(), "DescribeRepositories", "DescribeImages")
