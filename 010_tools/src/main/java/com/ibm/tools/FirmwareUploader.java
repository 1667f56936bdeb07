/*
 * Sends a firmware file to the library or to a shuttle car as a multipart HTTP POST on its own
 * thread. The constructor stores the client and the URL parts. run() then builds the request,
 * sends it, and reports the outcome by searching the returned page for fixed text. The isLibrary
 * flag picks both the extra form fields and the target word used in the messages.
 */
package com.ibm.tools;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

final class FirmwareUploader
   extends Thread
{
   private HttpClient client;
   private HttpPost post;
   private String filePath;
   private String baseUrl;
   private String path;
   private String query;
   private String label;
   private String response;
   private boolean isLibrary;
   private String target = "";

   /**
    * Constructor.
    * 
    * @param client
    * @param post
    * @param filePath
    * @param isLibrary
    * @param baseUrl
    * @param path
    * @param query
    * @param label
    */
   public FirmwareUploader(HttpClient client, HttpPost post, String filePath, boolean isLibrary, String baseUrl, String path, 
         String query, String label)
   {
      this.client = client;
      this.post = post;
      this.filePath = filePath;
      this.baseUrl = baseUrl;
      this.path = path;
      this.query = query;
      this.label = label;
      this.response = "";
      this.isLibrary = isLibrary;
      if (isLibrary)
      {
         this.target = "library";
      }
      else
      {
         this.target = "shuttle car";
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Thread#run()
    */
   public final void run()
   {
      try
      {
         // create and send the request
         this.post = new HttpPost(this.baseUrl + this.path + this.query + this.label);

         // post data
         MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

         // shuttle ucode upload doesn't need the below
         if (isLibrary)
         {
            // Only the library upload adds these two fixed form fields ahead of the file; the
            // shuttle car upload sends the file part alone.
            entity.addPart("htm_Dummy", new StringBody("0"));
            entity.addPart("hiddenTest", new StringBody("Stuff"));
         }
         entity.addPart("downloadedFile", new FileBody(new File(this.filePath)));
         this.post.setEntity(entity);

         // process response
         HttpResponse httpResponse = client.execute(post);
         HttpEntity responseEntity = httpResponse.getEntity();

         // A response with no body ends the thread without printing anything.
         if (responseEntity == null)
         {
            return;
         }

         // get string from response
         this.response = EntityUtils.toString(responseEntity);
         
         // The success text is checked first, so a page containing both it and "error" counts as
         // complete. The match is case-sensitive, so a page showing only "Error" falls through to
         // the unknown case.
         if (this.response.contains("Firmware Code Transfer Complete"))
         {  
            System.out.println("Firmware Code Transfer Complete.  Please check " + target + " version for actual code status."); 
         } 
         else if (this.response.contains("error"))
         {
            System.out.println("***** ERROR: Error detected during Firmware Code Transfer.  Please check " + target + " version for actual code status. *****");
         }
         else
         {
            System.out.println("***** ERROR: Unknown Error *****\nPAGE :\n" + this.response + "\n***** ERROR: Unknown Error *****");
         }
      }
      catch (Exception e)
      {
         System.out.println("INFO: Exception on " + this.label);

         e.printStackTrace();

         // Exits the whole JVM, not just this thread, so any other work in the process stops too.
         System.exit(-1);

      }
   }
}
