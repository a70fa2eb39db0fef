"""KMS (json1.1): ListAliases."""
from awsstub import listing

SERVICE = "kms"
PROTOCOL = "json1.1"
TARGET_PREFIX = "TrentService"


def list_aliases(req):
    key = req.get("KeyId")
    rows, nxt = listing(req, "aliases", "Marker", "Limit", default=50, where=lambda a: key in (None, a.get("TargetKeyId")),
                        times=("CreationDate", "LastUpdatedDate"))
    return {"Aliases": rows, "NextMarker": nxt, "Truncated": nxt is not None}


OPERATIONS = {"ListAliases": list_aliases}
