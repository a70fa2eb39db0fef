# The shop's EU copy, read with the SSO sign-in.
provider "aws" {
  alias               = "eu"
  profile             = "shop-sso"
  region              = "eu-west-1"
  allowed_account_ids = ["731894216075"]
}

resource "aws_sns_topic_subscription" "orders_to_queue" {
  provider  = aws.eu
  topic_arn = "arn:aws:sns:eu-west-1:731894216075:orders-events"
  protocol  = "sqs"
  endpoint  = "arn:aws:sqs:eu-west-1:731894216075:orders"
}
