# The shop's application stack; its state is kept in S3.
terraform {
  backend "s3" {
    bucket = "tf-state-731894216075"
    key    = "prod/app/terraform.tfstate"
    region = "us-east-1"
  }
}

provider "aws" {
  region = "us-east-1"
}

resource "aws_db_instance" "orders" {
  identifier     = "orders-db"
  engine         = "postgres"
  instance_class = "db.t3.medium"
}
