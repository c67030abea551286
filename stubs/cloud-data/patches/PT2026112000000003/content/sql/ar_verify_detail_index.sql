create index i_ar_verifydetail_bill on ar_verifydetail (pk_bill, pk_org);
