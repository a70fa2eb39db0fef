"""Cognito user pools (json1.1, signs as cognito-idp): ListUserPools."""
from awsstub import listing

SERVICE = "cognito-idp"
ALIASES = ["cognito"]
PROTOCOL = "json1.1"
TARGET_PREFIX = "AWSCognitoIdentityProviderService"


def list_user_pools(req):
    rows, nxt = listing(req, "userPools", "NextToken", "MaxResults", times=("CreationDate", "LastModifiedDate"))
    return {"UserPools": rows, "NextToken": nxt}


OPERATIONS = {"ListUserPools": list_user_pools}
