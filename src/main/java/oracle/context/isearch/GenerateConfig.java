package oracle.context.isearch;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Hands a crawler its configuration.
 */
public class GenerateConfig
{
  /**
   * Writes the configuration text and a line end to the crawler's standard input, then closes it
   * so that the crawler sees the end of its input.
   */
  public static void writeConfig(OutputStream os, String cfgFileData)
  {
    PrintWriter ww = new PrintWriter(os);
    ww.print(cfgFileData + '\n');
    ww.close();
  }
}
