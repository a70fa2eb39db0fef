"""EFS (rest-json, signs as elasticfilesystem): DescribeFileSystems."""
from awsstub import listing

SERVICE = "elasticfilesystem"
ALIASES = ["efs"]
PROTOCOL = "rest-json"
ROUTES = [("GET", r"/2015-02-01/file-systems", "DescribeFileSystems")]


def describe_file_systems(req):
    wanted = req.get("FileSystemId")
    rows, nxt = listing(req, "fileSystems", "Marker", "MaxItems", default=100, where=lambda f: wanted in (None, f["FileSystemId"]),
                        times=("CreationTime",))
    return {"FileSystems": rows, "NextMarker": nxt, "Marker": req.get("Marker")}


OPERATIONS = {"DescribeFileSystems": describe_file_systems}
