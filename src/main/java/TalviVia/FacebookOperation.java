package TalviVia;

/**
 * Operation which calls a FacebookOps operation.
 */
public class FacebookOperation extends BaseOperation implements ConnectorSpec, RowHandler {

  /**
   * Attribute values are single-quoted, so a description must not contain an apostrophe or the
   * info block breaks.
   */
  public String describe() {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info"
        + "                     desc='Performs a FacebookOps operation.'>");
    sb.append("<input name='operationname'   desc='The name of the FacebookOps "
        + "operation being performed.' required='true' />");
    sb.append("<input name='*'               desc='Inputs may vary for various"
        + " operations.' />");
    sb.append("<output name='id'             desc='Id of the returned entity." 
        + "' />");
    sb.append("<output name='*'              desc='Entities may be returned " 
        + "with many values.' />");
    sb.append("</rsb:info>");
    return sb.toString();
  }

  /**
   * Order matters: applyDateFilters must run before selectOperation, since resolveConversions
   * removes the date range it sets and resolveReportStats reads the "Fields" value it writes.
   * validateTarget runs first, so every later step can assume an access token is present.
   */
  public void execute(ConnectorParams params)
      throws ConnectorException {

    // Obtain parameters
    loadParameters(params);

    // Build target connector parameters
    loadParameters(targetParams);

    // Obtain 'AuthenticateAsPage' if set
    final String pageId = connectionProps.getValue( "AuthenticateAsPage" );

    // Check that the access token and, if required, the target are set
    validateTarget();

    // Add optional parameters
    addSearchAndFormat();

    // Add date filters
    applyDateFilters();

    // resolve the operation
    selectOperation(pageId);

    // The item is always created, but it only gets pseudo columns when PseudoColumns is exactly
    // "*=*".
    pseudoColumnItem = input.createItem();
    if( !Utils.isNullOrEmpty(connectionProps.getValue("PseudoColumns")) && 
        connectionProps.getValue("PseudoColumns").equals("*=*") ) {
      addPseudoColumns( pseudoColumnItem, input );
    }

    // Obtain OAuth Access token if set
    if (OAuthHelper.hasAccessToken( connectionProps )) {
    	OAuthHelper.applyAccessToken( input, connectionProps, targetParams); 
    }

    // Add aggregate XPaths to the target parameters
    addAggregateXPaths();

    // Add required columns
    addRequiredColumns();

    // Update limit
    targetParams.setValue("Limit", "" + limit);

    // applyClientSideOperations runs only if runOperation returns without throwing.
    try {
      // Execute the target operation
      prepareRuntime(); 
      // Passing this as the RowHandler makes the target operation call addResultRow once per
      // returned row.
      runOperation(targetOperation, targetParams, this);
    } catch (OperationFailedException e) {
      throw new OperationFailedException(e);
    }

    // Apply client-side operations to filtered results
    applyClientSideOperations();
  }

  /**
   * Chooses the target operation from the operationname and sets the query
   * parameters based on the RelationType.
   * 
   * @param pageId
   *          The pageId, if any, that is used for authentication.
   * 
   * @throws ConnectorException
   */
  private void selectOperation(String pageId) 
      throws ConnectorException {
    // RelationType picks the resolve step, and operationname picks the default operation. An empty
    // or unlisted RelationType keeps the default and runs no resolve step. Resolve steps may
    // replace the operation chosen here.
    String operationName = "";
    if (!Utils.isNullOrEmpty(input.getValue("RelationType")) ) {
      operationName = input.getValue("RelationType");
    }

    // test if the passed in name is facebookSearch. 
    if (!Utils.isNullOrEmpty(input.getValue("operationname")) 
         && input.getValue("operationname").equals("facebookSearch")) {
      // The match is case-sensitive, so only exactly "facebookSearch" selects search.
      targetOperation = new SearchOperation();
    }
    // Otherwise use the relation operation by default.
    else {
      targetOperation = new RelationOperation();
    }

    // resolve connector operation and set query parameter.
    // handle ad set type.
    if (operationName.equals("adcampaigns")) {
      resolveAdSets();
    }
    // handle campaign type.
    else if (operationName.equals("adcampaign_groups")) {
      resolveCampaigns();
    }
    // handle ad types.
    else if (operationName.equals("adgroups")) {
      resolveAds();
    }
    // handle ad report run types.
    else if (operationName.equals("adreportruns")) {
      resolveReportRuns();
    }
    // handle ad report schedule types.
    else if (operationName.equals("adreportschedules")) {
      resolveReportSchedules();
    }
    // handle comment types.
    else if (operationName.equals("comments")) {
      resolveComments();
    }
    // handle conversion stats types.
    else if (operationName.equals("conversions")) {
      resolveConversions();
    }
    // handle event types.
    else if (operationName.equals("events")) {
      resolveEvents();
    }
    // handle feed types.
    else if (operationName.equals("feed")) {
      resolveFeed();
    }
    // handle groups types.
    else if (operationName.equals("groups")) {
      resolveGroups();
    }
    if (operationName.equals("inbox")) {
      resolveInbox();
    }
    // handle insight types.
    else if (operationName.equals("insights")) {
      resolveInsights();
    }
    // handle like types.
    else if (operationName.equals("likes")) {
      resolveLikes();
    }
	// handle message types.
	else if (operationName.equals("messages")) {
      resolveMessages();
    }
    // handle newsfeed types.
    else if (operationName.equals("newsfeed")) {
      // newsfeed is the only branch that uses the page id read from AuthenticateAsPage.
      setFeedRelation(pageId);
    }
    // handle outbox types.
    else if (operationName.equals("outbox")) {
      resolveOutbox();
    }
    // handle page types.
    else if (operationName.equals("pages")) {
      resolvePages();
    }
    // handle photo types.
    else if (operationName.equals("photos")) {
      resolvePhotos();
    }
    // handle place types.
    else if (operationName.equals("places")) {
      resolvePlaces();
    }
    // handle post types.
    else if (operationName.equals("posts")) {
      resolvePosts();
    }
    // handle ad report stats types.
    else if (operationName.equals("reportstats")) {
      resolveReportStats();
    }
    // handle stats types.
    else if (operationName.equals("stats")) {
      resolveStats();
    }
    // handle user types.
    else if (operationName.equals("users")) {
      resolveUsers();
    }
  }

  /**
   * Validates whether or not the the target is required and also
   * if the access token is set.
   * 
   * @throws ConnectorException
   */
  private void validateTarget() throws ConnectorException{
    // A target is required only when targetrequired is exactly "true". Any other value, including
    // "TRUE", skips that check.
    String targetIsRequired = "";
    if (!Utils.isNullOrEmpty(input.getValue(
        "targetrequired"))) {
      targetIsRequired = input.getValue(
          "targetrequired");
    }
    if (Utils.isNullOrEmpty(OAuthHelper.getAccessToken( connectionProps ))) {
      // Throw an exception since an Access Token is required for all operations.
      throw ExceptionFactory.create( "OperationException", "The OAuth Access Token must be specified to perform this operation.", new Object[0] );
    }
    if (targetIsRequired.equals("true") && Utils.isNullOrEmpty(target)) {
      // Throw an exception since a target is required for this operation.
      throw ExceptionFactory.create("OperationException", "A target must be specified to perform this operation.", new Object[0]);
    }
  }

  /**
   * Attempts to set all date filters. Date filters are
   * only used in certain circumstances - if they are not 
   * used then the field will not be set.
   */
  private void applyDateFilters() throws ConnectorException {
    // All three pairs write the same two keys, so later pairs win: created times override updated
    // times, and event times override both.
    try {
      if (!Utils.isNullOrEmpty(sourceQuery.getValue("FBStartUpdatedTime"))) {
        targetParams.setValue("Fromdatetime",sourceQuery.getValue("FBStartUpdatedTime"));
      }
      if (!Utils.isNullOrEmpty(sourceQuery.getValue("FBEndUpdatedTime"))) {
        targetParams.setValue("ToDateTime",sourceQuery.getValue(
            "FBEndUpdatedTime"));
      }
      if (!Utils.isNullOrEmpty(sourceQuery.getValue("FBStartCreatedTime"))) {
        targetParams.setValue("Fromdatetime",
            sourceQuery.getValue("FBStartCreatedTime"));
      }
      if (!Utils.isNullOrEmpty(sourceQuery.getValue("FBEndCreatedTime"))) {
        targetParams.setValue("ToDateTime",sourceQuery.getValue(
            "FBEndCreatedTime"));
      }
      if (!Utils.isNullOrEmpty(sourceQuery.getValue("FBStartEventTime"))) {
        targetParams.setValue("Fromdatetime",
            sourceQuery.getValue("FBStartEventTime"));
      }
      if (!Utils.isNullOrEmpty(sourceQuery.getValue("FBEndEventTime"))) {
        targetParams.setValue("ToDateTime",sourceQuery.getValue(
            "FBEndEventTime"));
      }
    }
    catch(ConnectorException e) {
      // do nothing
    }
    // This is outside the try, so Fields is set even when a date filter fails part way; filters
    // set before the failure stay in place.
    targetParams.setValue("Fields",sourceQuery.getValue("FBSelect"));
  }

  /**
   * Adds the aggregate xpaths to the facebook operation request target
   * 
   * @throws ConnectorException
   */
  private void addAggregateXPaths() throws ConnectorException {
    DataItem query = input.createItem();
    query.setValue("query:table", sourceQuery.getValue("Table"));
    query.setValue(ConnectorKeys.PASSTHROUGH_KEY,
        connectionProps.getValue(ConnectorKeys.PASSTHROUGH_KEY));
    // input must also be a SchemaProvider, or this cast throws ClassCastException.
    DataItem[] rows = 
        ((SchemaProvider) input).getColumns( new ColumnFilter(), query );
    for (int i = 0; i < rows.length; i++) {
      // If aggregate xpath is specified, add it
      // with its internal column name
      if (!Utils.isNullOrEmpty(rows[i].getValue("other:aggregatexpath"))) {
        // Both values are written in the same pass, so each XPath stays paired with its column
        // name. Columns without an aggregate XPath add neither.
        targetParams.setValue("RelativeAggregateXPaths#",rows[i].getValue("other:aggregatexpath"));
        targetParams.setValue("RelativeAggregateXPathName#",rows[i].getValue("other:internalcolumnname"));
      }
    }
  }

  /**
   * Add the search and format parameters to the facebook operation request
   * target
   * 
   * @throws ConnectorException
   */
  private void addSearchAndFormat()
      throws ConnectorException {
    // If search criteria exist, use them
    if (!Utils.isNullOrEmpty(searchTerms)) {
      targetParams.setValue("SearchTerms", searchTerms);
    }

    // If target is set, use it
    if (!Utils.isNullOrEmpty(target)) {
      targetParams.setValue( "Target", target );
    }

    // AggregateFormat will default to XML if it is not passed in.
    String aggFormat = "xml";
    if (!Utils.isNullOrEmpty(connectionProps.getValue( "AggregateFormat"))) {
      // The format is lowercased, so "JSON" and "json" are sent the same way.
      aggFormat = connectionProps.getValue("AggregateFormat").toLowerCase();
    }

    // add AggregateFormat
    targetParams.setValue( "AggregateFormat", aggFormat);
  }

  /**
   * Resolve adsets operation
   * 
   * @throws ConnectorException
   */
  private void resolveAdSets() throws ConnectorException {
    // if id is passed in, use it
    if (!Utils.isNullOrEmpty(input.getValue("ID"))) {
      // An ID takes priority over a target. With only a target, the operation chosen in
      // selectOperation is kept.
      targetOperation = new SearchOperation();
    }
    // Throw an exception since either id or target is required.
    else if (Utils.isNullOrEmpty(target)) {
      throw ExceptionFactory.create( "OperationException", "Either an Id or a target must be specified to retrieve {0}.", new Object[]{"adsets"} );
    }
  }

  /**
   * Resolve campaigns operation
   * 
   * @throws ConnectorException
   */
  private void resolveCampaigns() throws ConnectorException {
    // if id is passed in, use it
    if (!Utils.isNullOrEmpty(input.getValue("ID"))) {
      targetOperation = new SearchOperation();
    }
    // Throw an exception since either id or target is required.
    else if (Utils.isNullOrEmpty(target)) {
      throw ExceptionFactory.create( "OperationException", "Either an Id or a target must be specified to retrieve {0}.", new Object[]{"campaigns"} );
    }
  }

  /**
   * Resolve ads operation
   * 
   * @throws ConnectorException
   */
  private void resolveAds() throws ConnectorException {
    // if id is passed in, use it
    if (!Utils.isNullOrEmpty(input.getValue("ID"))) {  
      targetOperation = new SearchOperation();
    }
    // Throw an exception since either id or target is required.
    else if (Utils.isNullOrEmpty(target)) {
      throw ExceptionFactory.create( "OperationException", "Either an Id or a target must be specified to retrieve {0}.", new Object[]{"ads"} );
    }
  }

  /**
   * Resolve adreportruns operation
   * 
   * @throws ConnectorException
   */
  private void resolveReportRuns() throws ConnectorException {
    // if id is passed in, use it
    if (!Utils.isNullOrEmpty(input.getValue("ID"))) {
      targetOperation = new SearchOperation();
    }
    // else if scheduledreportid is used, use it
    else if (!Utils.isNullOrEmpty(input.getValue("scheduledreportid"))) {
      // scheduledreportid replaces any target and updates the field too, so later steps see the
      // new target.
      target = input.getValue("scheduledreportid");
      targetParams.setValue("target",target);
    }
    // Throw an exception since either id or scheduledreportid is required.
    else if (Utils.isNullOrEmpty(target)) {
      throw ExceptionFactory.create( "OperationException", "You must specify a ScheduledReportId to retrieve scheduled report runs.", new Object[0] );
    }
    else {
      targetParams.setValue("target",target);
    }
  }

  /**
   * Resolve adreportschedules operation
   * 
   * @throws ConnectorException
   */
  private void resolveReportSchedules() throws ConnectorException {
    // if id is passed in, use it
    if (!Utils.isNullOrEmpty(input.getValue("ID"))) {
      targetOperation = new SearchOperation();
    }
    // else if adaccountid is used, use it
    else if (!Utils.isNullOrEmpty(input.getValue("adaccountid"))) {
      target = input.getValue("adaccountid");
      targetParams.setValue("target",target);
    }
    // Throw an exception since either id or adaccountid is required.
    else if (Utils.isNullOrEmpty(target)) {
      throw ExceptionFactory.create( "OperationException", "You must specify an AdAccountId to retrieve scheduled reports.", new Object[0] );
    }
    else {
        targetParams.setValue("target",target);
      }
  }

  /**
   * Resolve comments operation
   * 
   * @throws ConnectorException
   */
  private void resolveComments() throws ConnectorException {
    // if id is passed in, use it
    if (!Utils.isNullOrEmpty(input.getValue("ID"))) {
      targetOperation = new SearchOperation();
    }
    // Throw an exception since either id or target is required.
    else if (Utils.isNullOrEmpty(target)) {
      throw ExceptionFactory.create( "OperationException", "Either an Id or a target must be specified to retrieve {0}.", new Object[]{"comments"} );
    }
  }

  /**
   * Resolve conversionstatistics operation
   * 
   * @throws ConnectorException
   */
  private void resolveConversions() throws ConnectorException {
    // Builds a query suffix, e.g. "&start_time=<unix>&end_time=<unix>&aggregate_days=7". Because
    // the range travels in this suffix, the generic date keys are removed at the end.
    String extraParameters = "";
    // If start time is specified interpret time and change format for Facebook.
    if (!Utils.isNullOrEmpty(input.getValue("StartTime"))) {
      extraParameters += "&start_time=" + Utils.parseDate(input.getValue("StartTime"), (DateValue) null).toUnixTimestamp();
    }
    // If end time is specified interpret time and change format for Facebook.
    if (!Utils.isNullOrEmpty(input.getValue("EndTime"))) {
      extraParameters += "&end_time=" + Utils.parseDate(input.getValue("EndTime"), (DateValue) null).toUnixTimestamp();
    }
    // get the aggregate days if it is provided.
    if (!Utils.isNullOrEmpty(input.getValue("AggregateDays"))) {
      extraParameters += "&aggregate_days=" + input.getValue("AggregateDays");
    }
    // Throw an exception because a target is required.
    if (Utils.isNullOrEmpty(target)) {
      throw ExceptionFactory.create( "OperationException", "A target must be specified to perform this operation.", new Object[]{"conversionstatistics"});
    }
    // set extra parameters
    targetParams.setValue( "ExtraUrlParameters", extraParameters );
    // remove days query parameters from the query if there
    targetParams.removeValue("Fromdatetime");
    targetParams.removeValue("ToDateTime");
  }

  /**
   * Resolve events operation
   * 
   * @throws ConnectorException
   */
  private void resolveEvents() throws ConnectorException {
    // if there is no id or search
    if (Utils.isNullOrEmpty(input.getValue("ID")) && Utils.isNullOrEmpty(searchTerms)) {
      // If target is not set, and we have an OAuth Access Token we will use "me" else error.
      if ( Utils.isNullOrEmpty(target) ) {
        // Without an ID or search terms, a given target keeps the relation lookup; otherwise the
        // lookup falls back to "me".
        if (Utils.isNullOrEmpty(OAuthHelper.getAccessToken( connectionProps ))) {
          // Throw an exception.
          throw ExceptionFactory.create( "OperationException", "Either an Id, Target, or SearchTerms must be specified or "
              + "an access token must be set in the connection string to retrieve {0}.", new Object[]{"events"} );
        }
        else {
          targetParams.setValue( "Target", "me");
        }
      }
    }
    else {
      // An ID or search terms switch to search with Type "events", and any target is then ignored
      // here.
      targetParams.setValue( "Type", "events");
      targetOperation = new SearchOperation();
    }
  }

  /**
   * Resolve feed operation
   * 
   * @throws ConnectorException
   */
  private void resolveFeed() throws ConnectorException {
    // If target is not set, use "me" if OAuth Access is set
    if (  Utils.isNullOrEmpty(target)) {
      if( Utils.isNullOrEmpty(OAuthHelper.getAccessToken( connectionProps ))) {
        // Throw an exception.
        throw ExceptionFactory.create("OperationException", "Either a target must be specified or an access token"
            + " must be set in the connection string to retrieve {0}.", new Object[0]);
      }
      else {
        targetParams.setValue("Target", "me" );
      }
    }
  }

  /**
   * Resolve groups operation
   * 
   * @throws ConnectorException
   */
  private void resolveGroups() throws ConnectorException {
    // If both ID and search terms are null
    if (Utils.isNullOrEmpty(input.getValue("ID")) && Utils.isNullOrEmpty(searchTerms)) {
      // If target is not set, and we have an OAuth Access Token we will use "me" else error.
      if (Utils.isNullOrEmpty(target)) {
        if (Utils.isNullOrEmpty(OAuthHelper.getAccessToken( connectionProps ))) {
          // Throw an exception.
          throw ExceptionFactory.create( "OperationException", "Either an Id, Target, or SearchTerms must be specified or "
              + "an access token must be set in the connection string to retrieve {0}.", new Object[]{"groups"} );
        }
        else {
          targetParams.setValue( "Target", "me" );
        }
      }
    } else {
      targetParams.setValue( "Type", "groups");
      targetOperation = new SearchOperation();
    }
  }

  /**
   * Resolve inbox operation
   * 
   * @throws ConnectorException
   */
  private void resolveInbox() throws ConnectorException {
    // if id is passed in use it
    if (!Utils.isNullOrEmpty(input.getValue("ID"))) {
      // Without an ID, nothing is checked and the default operation is kept.
      targetOperation = new SearchOperation();
    }
  }

  /**
   * Resolve insight operation
   * 
   * @throws ConnectorException
   */
  private void resolveInsights() throws ConnectorException {
    // if id is passed in, use it
    if (!Utils.isNullOrEmpty(input.getValue("ID"))) {
      // Only an ID switches to the insights operation.
      targetOperation = new InsightsOperation();
    }
    // Throw an exception since either id or target is required.
    else if (Utils.isNullOrEmpty(target)) {
      throw ExceptionFactory.create( "OperationException", "Either an Id or a target must be specified to retrieve {0}.", new Object[]{"insights"} );
    }
  }

  /**
   * Resolve likes operation
   * 
   * @throws ConnectorException
   */
  private void resolveLikes() throws ConnectorException {
    // If target is not set, use "me" if access token is set
    if ( Utils.isNullOrEmpty(target)) {
      if (Utils.isNullOrEmpty(OAuthHelper.getAccessToken( connectionProps ))) {
        // Throw an exception.
        throw ExceptionFactory.create( "OperationException", "Either a target must be specified or an access token"
            + " must be set in the connection string to retrieve {0}.", new Object[0]);
      }
      else {
        targetParams.setValue( "Target", "me" );
      }
    }
  }

  /**
   * Resolve messages operation
   * 
   * @throws ConnectorException
   */
  private void resolveMessages() throws ConnectorException {
    // if id is passed in, use it
    if (!Utils.isNullOrEmpty(input.getValue("ID"))) {
      targetOperation = new SearchOperation();
    }
    // Throw an exception since either id or target is required.
    else if (Utils.isNullOrEmpty(target)) {
      throw ExceptionFactory.create("OperationException", "Either an Id or a target must be specified to retrieve {0}.", new Object[]{"messages"});
    }
  }

  /**
   * Set the feed relation type for the operation
   * 
   * @throws ConnectorException
   */
  private void setFeedRelation(String pageId) throws ConnectorException {
    // adjust the Relation type to be feed if PageId is set
    if (!Utils.isNullOrEmpty(pageId)) {
      // RelationType is changed only when a page id is used for authentication.
      targetParams.setValue( "RelationType", "feed");
    } 
  }

  /**
   * Resolve outbox operation
   * 
   * @throws ConnectorException
   */
  private void resolveOutbox() throws ConnectorException {
    // if id is passed in use it
    if (!Utils.isNullOrEmpty(input.getValue("ID"))) {
      targetOperation = new SearchOperation();
    }
  }

  /**
   * Resolve pages operation
   * 
   * @throws ConnectorException
   */
  private void resolvePages() throws ConnectorException {
    // Type is always "pages", whichever branch follows.
    targetParams.setValue( "Type", "pages");
    // If a parent id is passed and id is not specified target
    // and relationType to be global brand child values
    if (!Utils.isNullOrEmpty(input.getValue( "parentid" ))
        && Utils.isNullOrEmpty(input.getValue( "ID" ))) {
      // parentid without an ID forces the relation lookup, overriding a facebookSearch choice.
      targetParams.setValue( "Target", input.getValue( "parentid" ) );
      targetParams.setValue( "RelationType", "global_brand_children" );
      targetOperation = new RelationOperation();
    }
    // if neither ID nor search terms are passed
    // then set ID to be facebook
    else if (Utils.isNullOrEmpty(input.getValue("ID")) && Utils.isNullOrEmpty(searchTerms)) {
      // With no ID and no search terms, the request falls back to the ID "facebook".
      targetParams.setValue( "ID", "facebook" );
    }
  }

  /**
   * Resolve 'photos' operation
   * 
   * @throws ConnectorException
   */
  private void resolvePhotos() throws ConnectorException {
    // Photos always use the relation lookup, whatever operationname says.
    targetOperation = new RelationOperation();
    if (!Utils.isNullOrEmpty( target )) {
      targetParams.setValue( "Target", target);
      targetParams.setValue( "RelationType", "photos");
    }
    else {
      // Default the value to uploaded if nothing is passed in.
      targetParams.setValue("RelationType", "photos/uploaded");
    }
  }

  /**
   * Resolve 'places' operation
   * 
   * @throws ConnectorException
   */
  private void resolvePlaces() throws ConnectorException {
    targetParams.setValue("Type", "pages");
    // if both ID and search terms are null
    // set the ID.
    if (Utils.isNullOrEmpty(input.getValue("ID"))
        && Utils.isNullOrEmpty(searchTerms)) {
      // Fixed default ID used when neither an ID nor search terms are given.
      targetParams.setValue("ID", "166793820034304");
    }
  }

  /**
   * Resolve 'reportstats' operation
   * 
   * @throws ConnectorException
   */
  private void resolveReportStats() throws ConnectorException {
    // if the target is set
    if (!Utils.isNullOrEmpty(target)) {
      // use the facebooksearch operation.
      targetOperation = new FacebookSearchConnector();
      // add any valid input to the target parameters
      if (!Utils.isNullOrEmpty(input.getValue("ReportRunId"))) {
        // A ReportRunId skips all field, breakdown and date validation below.
        targetParams.setValue("ReportRunId",
            input.getValue("ReportRunId"));
      }
      // set aggregate fields and filters
      else {
        int hasAge = 0;
        int hasCountry = 0;
        int hasGender = 0;
        int hasPlacement = 0;
        int hasImpressionDevice = 0;
        int hasEntityColumn = 0;

        // Fields comes from FBSelect in applyDateFilters. Matching is exact, so " age" with a
        // space does not count as age.
        String[] selectedFields = Utils.split(targetParams.getValue("Fields").toLowerCase(), 
            ",");

        //check the selected fields
        for (int i=0; i < selectedFields.length; i++) {
          //Determine if any of these were selected.
          if (selectedFields[i].equals("age")) {
            hasAge = 1;
          }
          if (selectedFields[i].equals("gender")) {
            hasGender = 1;
          }
          if (selectedFields[i].equals("country")) {
            hasCountry = 1;
          }
          if (selectedFields[i].equals("placement")) {
            hasPlacement = 1;
          }
          if (selectedFields[i].equals("impression_device")) {
            hasImpressionDevice = 1;
          }
          //Test for any remaining variables. Only need at least one of these for a request to be made.
          if (hasEntityColumn == 0) {
            // At least one entity column must be present, or the request is refused.
            if (selectedFields[i].equals("adgroup_id")
                || selectedFields[i].equals("adgroup_name")
                || selectedFields[i].equals("campaign_id")
                || selectedFields[i].equals("campaign_name")
                || selectedFields[i].equals("campaign_group_id")
                || selectedFields[i].equals("campaign_group_name")
                || selectedFields[i].equals("account_id")
                || selectedFields[i].equals("account_name")) {
              hasEntityColumn = 1;
            }
          }
        }//End For Loop

        //QUERY VALIDATION FOR FILTERS
        //Make sure that aggregate data isn't coming from the wrong filters, that would produce no data
        if (hasEntityColumn == 0) {
          // Checks run in this order, so a missing entity column is reported before any breakdown
          // conflict.
          throw ExceptionFactory.create("OperationException", "You must select at least one of the AdAccountId, AdAccountName, " +
              "CampaignId, CampaignName, AdSetId, AdSetName, AdId, " +
              "or AdName columns.", new Object[0]);
        } 

        //Check if we're filtering on age together with another breakdown.
        else if (hasAge != 0 && (hasCountry != 0 || hasPlacement != 0 || hasImpressionDevice != 0)) {
          // Allowed breakdowns: age and/or gender alone, country alone, or placement with
          // impression_device. For example, "account_id,age,gender" passes, while
          // "account_id,age,country" throws here.
          throw ExceptionFactory.create("OperationException", 
              "You may not select the Country, Placement, or ImpressionDevice columns in addition to the Age column. "
                  + "Please select only one of these columns to retrieve.", new Object[0]);    
        }
        else if (hasGender != 0 && (hasCountry != 0 || hasPlacement != 0 || hasImpressionDevice != 0)) {
          throw ExceptionFactory.create("OperationException", 
              "You may not select the Country, Placement, or ImpressionDevice in addition to the Gender column. "
                  + "Please select only one of these columns to retrieve.", new Object[0]);    
        }
        else if (hasCountry != 0 && (hasPlacement != 0 || hasImpressionDevice != 0)) {
          throw ExceptionFactory.create("OperationException", 
              "You may not select the Placement or ImpressionDevice columns in addition to the Country column. "
                  + "Please select only one of these columns to retrieve.", new Object[0]);    
        }

        //ImpressionDevice requires Placement
        else if (hasImpressionDevice != 0 && hasPlacement == 0) {
          // impression_device may only be sent together with placement.
          throw ExceptionFactory.create("OperationException", 
              "You must select both Placement and ImpressionDevice when selecting the ImpressionDevice column.", new Object[0]);
        }

        //Date or DatePreset
        if (!Utils.isNullOrEmpty(input.getValue("datestart")) && 
            !Utils.isNullOrEmpty(input.getValue("dateend"))) {
          //Test that Start and End Date are valid dates.
          try {
            // A range is sent only when both datestart and dateend are set, and it then wins over
            // datepreset.
            DateValue parser = new DateValue();
            DateValue oldDate = parser.parse(input.getValue("datestart"));
            DateValue newDate = parser.parse(input.getValue("dateend"));
            String TimeRanges = "{'day_start':{ 'year':'" + oldDate.getYear()
                + "', 'month':'" + oldDate.getMonth()
                + "', 'day':'" + oldDate.getDay() + "'},"
                + "'day_stop':{ 'year':'" + newDate.getYear()
                + "', 'month':'" + newDate.getMonth()
                + "', 'day':'" + newDate.getDay() + "'}}";
            targetParams.setValue("timeinterval", TimeRanges);
          } catch (Exception e) {
            // Any parse failure is reported as OperationFailedException.
            throw new OperationFailedException(Utils.exceptionMessage(e));
          }
        }
        else if (!Utils.isNullOrEmpty(input.getValue("datepreset"))) {
          targetParams.setValue("DatePreset", input.getValue("datepreset"));
        }
        //Order and Filter By Stuff
        String SortNFilter = "";
        // Order-by text comes first, then filter text, then the optional summary flag.
        SortNFilter += sourceQuery.getValue("FBReportOrderBy");
        SortNFilter += sourceQuery.getValue("FBReportFilter");
        //Request the summary and its XPath when IncludeSummary is set.
        if (!Utils.isNullOrEmpty(input.getValue("IncludeSummary")) && 
            Utils.parseBoolean(input.getValue("IncludeSummary"), false)) {

          // A summary adds both the URL flag and the XPath used to read it back.
          SortNFilter += "&summary=true";
          targetParams.setValue("ExtraXPaths", "/json/summary");
        }

        //Set the extra URL parameters and the time increment for running totals.
        targetParams.setValue("ExtraUrlParameters",SortNFilter);
        // Set even when timeincrement is empty.
        targetParams.setValue("TimeIncrement",input.getValue("timeincrement"));
      }
    }
    else {
      // Throw an exception
      throw ExceptionFactory.create( "OperationException", "A target must be specified to perform this operation.", new Object[]{"reportstats"});
    }
  }

  /**
   * Resolve stats operation
   * 
   * @throws ConnectorException
   */
  private void resolveStats() throws ConnectorException {
    // if id is passed in, use it
    if (!Utils.isNullOrEmpty(input.getValue("ID"))) {
      targetOperation = new SearchOperation();
    }
    // Throw an exception since either id or target is required.
    else if (Utils.isNullOrEmpty(target)) {
      throw ExceptionFactory.create( "OperationException", "Either an Id or a target must be specified to retrieve {0}.", new Object[]{"stats"} );
    }
  }

  /**
   * Resolve posts operation
   * 
   * @throws ConnectorException
   */
  private void resolvePosts() throws ConnectorException {
    // if id is passed in use it
    if (!Utils.isNullOrEmpty(input.getValue("ID"))) {
      // With an ID, posts are looked up by search with Type "users".
      targetParams.setValue("Type", "users");
      targetOperation = new SearchOperation();
    }
    // If target is not set
    else if (Utils.isNullOrEmpty(target)) {
      if (Utils.isNullOrEmpty(OAuthHelper.getAccessToken( connectionProps ))) {
        throw ExceptionFactory.create( "OperationException", "Either an Id, Target, or SearchTerms must be specified or "
            + "an access token must be set in the connection string to retrieve {0}.", new Object[]{"users"} );
      }
      else {
        targetParams.setValue( "Target", "me" );
      }
    }
  }

  /**
   * Resolve users operation
   * 
   * @throws ConnectorException
   */
  private void resolveUsers() throws ConnectorException {
    // if both ID and search terms are null
    if (Utils.isNullOrEmpty(input.getValue("ID"))
        && Utils.isNullOrEmpty(searchTerms)) {
      // If Access Token is set then the ID is "me"
      if (Utils.isNullOrEmpty(OAuthHelper.getAccessToken( connectionProps ))) {
        throw ExceptionFactory.create("OperationException", "Either an Id or SearchTerms must be specified or an access "
            + "token must be set in the connection string to retrieve {0}.", new Object[]{"users"});
      }
      else {
        // Without an ID or search terms, users resolve to "me"; any target is not consulted.
        targetParams.setValue("ID", "me");
      }
    }
    else {
      targetParams.setValue( "Type", "users" );
    }
  }

  /**
   * Add a result row to the response of this operation.
   * 
   * @param row
   *          Row to add
   */
  public void addResultRow(DataItem row)
      throws ConnectorException {
    // The row must be a ResultItem, or the cast throws ClassCastException. Rows are kept in
    // arrival order.
    ResultRow newRow = ((ResultItem) row).toResultRow();
    results.add(newRow);
  }
}
