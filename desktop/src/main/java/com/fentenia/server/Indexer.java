/*
 * Maintains one Lucene full-text index per customer id for ticket data and another for FAQ data,
 * and builds the queries that search them. Static synchronized factories hand out a single
 * TicketIndexer or FaqIndexer per id from shared Hashtables, so the synchronized instance methods
 * on that one object serialize writes to its directory. Indexing opens an IndexWriter, turns each
 * record into a Document keyed by a stored, unanalyzed id field, replaces any earlier Document
 * with that id, and closes the writer. Searching opens an IndexSearcher on the same directory,
 * builds a BooleanQuery from keywords or search conditions plus role-based restrictions, and reads
 * hits back through a TopScoreDocCollector or TopDocs. Indexed text goes through a custom analyzer
 * that splits on whitespace and a fixed punctuation set and lowercases, and query keywords are
 * split on nearly the same set and lowercased by hand so their terms line up.
 */
package com.fentenia.server;

import com.fentenia.data.CategoryCondition;
import com.fentenia.data.Condition;
import com.fentenia.data.FAQ;
import com.fentenia.data.Group;
import com.fentenia.data.GroupCondition;
import com.fentenia.data.Organization;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.RuleBase;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketCategoryBase;
import com.fentenia.data.TicketCategorySet;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketRuleCondition;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketTypeCondition;
import com.fentenia.data.User;
import com.fentenia.data.UserCondition;
import com.fentenia.data.UserSearchCondition;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.htmlparser.Parser;
import org.htmlparser.Text;
import org.htmlparser.util.ParserException;
import org.htmlparser.visitors.TextExtractingVisitor;

/**
*索引器类 负责建立索引
 */
public  class Indexer implements Serializable {

    //打印日志
    static Log _logger = LogFactory.getLog(Indexer.class);

    /**
     * Base directory for ticket indexes, fixed when the class loads; getTicketIndexer appends "/"
     * and the customer id, so each customer gets its own subdirectory.
     */
    public final static String TICKET_INDEX_DIR = ServerConfig.getInstance().getServerDataPath() + "/ticket_index";
    public final static String FAQ_INDEX_DIR = ServerConfig.getInstance().getServerDataPath() + "/faq_index";
    /**
     * Characters that split query strings into keywords; it holds a space plus the same
     * punctuation as WhitespaceAndAtSymbolTokenizer.TOKEN_CHARS, so query keywords break where
     * indexed text breaks.
     */
    public final static String SEPARATORS = " @=()[]{}-_,.?!:;'\"\\/#";

    /**
     * Field name shared by both index kinds; every Document stores the record id here unanalyzed,
     * and delete, updateDocument and getTicketDocument all locate documents by an exact term on
     * it.
     */
    public static final String ID = "id";//域名

    //Hashtable 与HashMap类似,它继承自Dictionary类。此类实现一个哈希表，将键映射到相应的值。
    // 任何非 null 对象都可以用作键或值。

    private static final Map<Long, TicketIndexer> _ticketIndexerMap = new Hashtable<Long, TicketIndexer>();
    /**
     * Caches of indexers keyed by customer id, shared by all callers; the static synchronized get
     * and destroy methods are their only writers, and they keep one instance per id so that
     * instance's synchronized methods are the lock for its directory.
     */
    private static final Map<Long, FaqIndexer> _faqIndexerMap = new Hashtable<Long, FaqIndexer>();

    //索引目录
    private String _indexDir;

    /**
     *返回指定Ticket的索引器
     *@param cid  即customerID实际为用户机构的ID
     *TicketIndexer为Indexer子类
     */
    public synchronized static TicketIndexer getTicketIndexer(long cid) {
        // A first call for a cid creates and caches the indexer; later calls return the same
        // object, so concurrent callers for one customer share its lock.
        TicketIndexer indexer = _ticketIndexerMap.get(cid);//返回指定键映射到的值，如果对于该键来说，此映射不包含任何映射关系，则返回 null
        if (indexer == null) {
            // Only the path is built here; nothing touches the disk until open() or
            // createSearcher() runs.
            indexer = new TicketIndexer(TICKET_INDEX_DIR + "/" + cid);
            _ticketIndexerMap.put(cid, indexer);
        }
        return indexer;
    }

    /**
     *销毁ticket索引器
     *@param cid  customerID
     */
    public synchronized static void destroyTicketIndexer(long cid) {
        // Removal and deletion happen only when the map holds an indexer for cid, that is when
        // getTicketIndexer was called for it earlier in this process.
        TicketIndexer indexer = _ticketIndexerMap.remove(cid);
        if (indexer != null) {
            // deleteQuietly removes the whole per-customer directory and swallows failures, so a
            // partly deleted directory raises no error here.
            FileUtils.deleteQuietly(new File(indexer.getDir()));//尽全力删除文件
        }
    }

    /**
     *返回指定Faq的索引器
     *@param cid
     */
    public synchronized static FaqIndexer getFaqIndexer(long cid) {
        //_faqIndexerMap对象保存索引器
        FaqIndexer indexer = _faqIndexerMap.get(cid);
        if (indexer == null) {
            indexer = new FaqIndexer(FAQ_INDEX_DIR + "/" + cid);
            _faqIndexerMap.put(cid, indexer);
        }
        return indexer;
    }

    /**
     *销毁Faq索引器
     *@param cid
     */
    public synchronized static void destroyFaqIndexer(long cid) {
        // Same pattern as destroyTicketIndexer: the directory is deleted only when an FaqIndexer
        // for cid is in the map.
        FaqIndexer indexer = _faqIndexerMap.remove(cid);
        if (indexer != null) {
            //尽全力删除文件
            FileUtils.deleteQuietly(new File(indexer.getDir()));
        }
    }

    /**
     * Stores the directory path only; the subclasses make this constructor private, so instances
     * come from the static factories.
     */
    public Indexer(String dir) {
        _indexDir = dir;
    }

    /**
     *获取索引目录
     */
    public String getDir() {
        return _indexDir;
    }
    /**
    * Open index 打开指定的索引目录
    */
    protected IndexWriter open() throws IOException {
        //索引目录
        File indexDirFile = new File(_indexDir);
        // The create flag passed to IndexWriter is true only when the directory does not exist
        // yet, so the first write makes a new index and later writes append to it.
        // MaxFieldLength.UNLIMITED keeps every token of long descriptions and attachments instead
        // of truncating fields. The caller owns the returned writer and must pass it to close().
        SimpleFSDirectory indexDir = new SimpleFSDirectory(indexDirFile);
        //分词符号集合 以空格 @=()[]{}-_,.?!:;'"\/#
        Analyzer luceneAnalyzer = new WhitespaceAndAtSymbolAnalyzer();

        //IndexWriter为addDocuments() 或updateDocument()提供索引创建,第一个参数为索引创建位置，
        //indexDirFile.exists()为真 则打开已存在的索引目录，反之新建
        return new IndexWriter(indexDir, luceneAnalyzer, !indexDirFile.exists(), IndexWriter.MaxFieldLength.UNLIMITED);
    }

    /**
     * 关闭indexWriter
     */
    protected void close(IndexWriter indexWriter) {
        // A null writer is skipped, so finally blocks can call this even when open() failed; a
        // failing close is logged, not thrown.
        if (indexWriter != null) {
            try {
                indexWriter.close();
            } catch (IOException e) {
                _logger.error("", e);
            }
        }
    }

    /**
     * 删除指定索引目录下的编号为id的文档
     */
    public synchronized void delete(long id) throws IOException {
        // Deletion goes through a writable IndexReader rather than an IndexWriter; deletions
        // become visible once the reader is closed in the finally block.
        IndexReader indexReader = null;
        try {
            //索引目录
            File indexDirFile = new File(_indexDir);
            // If the directory is missing or holds no index, IndexReader.open throws and the
            // IOException reaches the caller.
            SimpleFSDirectory indexDir = new SimpleFSDirectory(indexDirFile);
            //以可写方式打开indexReader
            indexReader = IndexReader.open(indexDir, false);
            //删除id域为指定值的文档
            indexReader.deleteDocuments(new Term("id", String.valueOf(id)));
        } finally {
            // Closing here also happens when deleteDocuments throws, so the reader never stays
            // open.
            if (indexReader != null) {
                indexReader.close();
            }
        }
    }
    /**
    * Optimize索引
    */
    public synchronized void optimize() {
        // Merges the index segments to speed up later searches; IO errors and other exceptions are
        // logged and not rethrown.
        IndexWriter writer = null;
        try {
            writer = open();
            //IndexWriter.optimize()用来缩小索引，加快搜索速度
            writer.optimize();
        } catch (IOException e) {
            _logger.error("IO error 901. " + e.getMessage());
        } catch (Exception e) {
            _logger.error("Error in index.", e);
        } finally {
            close(writer);
        }
    }

    /**
     *根据索引目录创建IndexSearcher，索引目录不存在时抛出FileNotFoundException
     *@return searcher
     */
    public IndexSearcher createSearcher() throws IOException {
        //根据索引位置构造目录
        File indexDir = new File(_indexDir);
        // Reports a missing directory as FileNotFoundException before Lucene tries to open it;
        // callers such as getTicketDocument catch it.
        if (!indexDir.exists()) {
            //异常检测
            throw new FileNotFoundException();
        }
        FSDirectory directory = FSDirectory.open(indexDir);
        // The caller owns the searcher and must close it; searches, page() and getTicketDocument
        // all read through a searcher made here.
        IndexSearcher searcher = new IndexSearcher(directory);

        return searcher;
    }

    /**
     *创建短语查询
     */
    public static PhraseQuery createPhraseQuery(String field, String[] keywords) {
        // Keywords must already be lowercased and split on SEPARATORS, because the terms are added
        // as they are, without passing through the analyzer.
        PhraseQuery query = new PhraseQuery();
        for (String keyword : keywords) {
            //Term就是检索的最小单位
            final Term term = new Term(field, keyword);
            query.add(term);
        }
        // A slop of 100000 lets the keywords sit up to that many positions apart, so "printer
        // error" also matches text where the two words are far from each other.
        query.setSlop(100000); // Allow words more far apart for short phrase queries
        return query;
    }

    /**
     * PageList 分页
     */
    public List<Document> page(IndexSearcher searcher, TopScoreDocCollector topCollector, int offset, int pageSize) throws Exception {

        // Returns the hits ranked offset+1 to offset+pageSize from the collector; with offset 20
        // and pageSize 10 it returns ranks 21 to 30. Only hits the collector kept are reachable,
        // and an offset past them gives an empty list.
        List<Document> result = new ArrayList<Document>();

        // topDocs(offset, pageSize) is called once, since the collector gives its results out only
        // once.
        ScoreDoc[] docs = topCollector.topDocs(offset, pageSize).scoreDocs;

        for (ScoreDoc scoreDoc : docs) {
            // Loads the stored fields; analyzed fields stored with Store.NO, such as subject, are
            // absent from the returned Document.
            Document doc = searcher.doc(scoreDoc.doc);

            result.add(doc);
        }

        return result;
    }

    /**
    * 从html文档中提取正文
    */
    protected String extractHTMLContent(String html) {
        String content = null;
        // A null input returns null, and every caller skips adding a field when the result is
        // null.
        if (html == null) {
            return null;
        }
        //解析器初始化，指定字符集
        Parser parser = Parser.createParser(html, "UTF-8");
        //文本节点前后加空格，避免相邻节点的文字连在一起
        TextExtractingVisitor visitor = new TextExtractingVisitor() {
            // Padding each text node with spaces keeps adjacent nodes as separate words:
            // "<b>a</b><i>b</i>" extracts to " a  b " rather than "ab".
            public void visitStringNode(Text textNode) {
                textNode.setText(" " + textNode.getText() + " ");
                super.visitStringNode(textNode);
            }
        };

        // On a ParserException the error is logged and content stays null, so the field is left
        // out of the document.
        try {
            //解析所有的节点
            parser.visitAllNodesWith(visitor);
            //提取文本
            content = visitor.getExtractedText();

        } catch (ParserException e) {
            _logger.error("", e);
        }
        return content;
    }
    //对内容分词并遍历分词结果
    public static void displayTokens(Analyzer analyzer, String content) throws IOException {
        // The field name passed is a single space; the custom analyzer's tokenStream ignores its
        // name argument, so any string would tokenize the same.
        Reader reader = new StringReader(content);
        TokenStream tokenStream = analyzer.tokenStream(" ", reader);
        displayTokenStream(tokenStream);
    }
    /**
    *遍历分词流
    */
    public static void displayTokenStream(TokenStream ts) throws IOException {

        // The loop only drives the stream to its end; the term attribute is fetched but not read.
        TermAttribute termAttribute = (TermAttribute) ts.getAttribute(TermAttribute.class);
        while (ts.incrementToken()) {
            // 仅消费分词流
        }

    }

    /**
     *与Ticket相关的索引器
     */
    public static class TicketIndexer extends Indexer {

        //Ticket的主题
        public static final String SUBJECT = "subject";
        //描述
        public static final String DESCRIPTION = "description";
        /* COMMENTS */
        public static final String COMMENTS = "comments";
        //创建者
        public static final String CREATOR = "creator";
        //优先级
        public static final String PRIORITY = "priority";
        //状态
        public static final String STATUS = "status";
        //类型
        public static final String TYPE = "type";
        //类别
        public static final String CATEGORY = "category";
        //子类别
        public static final String SUB_CATEGORY = "sub_category";
        //组
        public static final String GROUP = "group";
        //经办人
        public static final String ASSIGNEE = "assignee";
        //创建日期
        public static final String CREATE_DATE = "create_date";
        //附件
        private final static String ATTACHMENT = "attachment";
        //标记
        private final static String MARK = "mark";
        //大小
        private final static String SIZE = "size";

        /**
         * Private so that ticket indexers are made only by getTicketIndexer, which keeps one
         * instance per directory.
         */
        private TicketIndexer(String dir) {
            super(dir);
        }
        /*以ticket列表形式建立索引*/
        public synchronized void index(List<Ticket> tickets) {
            // One writer serves the whole list, so the index is opened and closed once per call
            // instead of once per ticket.
            IndexWriter writer = null;
            try {
                writer = open();
                // An exception from any ticket leaves the loop, so later tickets in the list are
                // not indexed in this call; the error is logged and the writer still closed.
                for (Ticket ticket : tickets) {
                    //以每条ticket为单位建立索引
                    index(writer, ticket);
                }
            } catch (IOException e) {
                _logger.error("IO error 901. " + e.getMessage());
            } catch (Exception e) {
                _logger.error("Error in index.", e);
            } finally {
                close(writer);
            }
        }

        /*以单个ticket为单位建立索引*/
        public synchronized void index(Ticket ticket) {
            // Opens and closes a writer for a single ticket; for many tickets the list overload
            // avoids reopening the index each time.
            IndexWriter writer = null;

            try {
                writer = open();
                index(writer, ticket);

            } catch (IOException e) {
                _logger.error("IO error 901. " + e.getMessage());
            } catch (Exception e) {
                _logger.error("Error in index.", e);
            } finally {
                close(writer);
            }
        }


        private void index(IndexWriter indexWriter, Ticket ticket) throws IOException {

            // Builds the full document from scratch on every call, and the updateDocument at the
            // end swaps it in, so fields from an older version of the ticket do not linger.
            Document document = new Document();

            //1 Index ID
            //ID是将数据库和全文索引公共连接键值，是全文索引的核心。不能重复，不能为空
            document.add(new Field(ID, String.valueOf(ticket.getID()), Field.Store.YES, Field.Index.NOT_ANALYZED));

            //2 Index Subject
            if (ticket.getSubject() != null) {
                //索引主题，分词，不存储
                document.add(new Field(SUBJECT, ticket.getSubject(), Field.Store.NO, Field.Index.ANALYZED));
            }

            //3 Index Description
            //描述是一个HTML字符串
            String descr = extractHTMLContent(ticket.getDescription());
            // Description is HTML, so only its extracted text is indexed; analyzed but not stored,
            // it can be searched but not read back from hits.
            if (descr != null) {
                document.add(new Field(DESCRIPTION, descr, Field.Store.NO, Field.Index.ANALYZED));
            }

            //4 Index comments 索引评论区
            List<TicketComment> comments = ticket.getComments();
            // Each comment adds its own COMMENTS field under the same name, and a query on that
            // name matches text in any of them.
            if (comments != null) {
                for (TicketComment c : comments) {
                    String commentContent = extractHTMLContent(c.getContent());
                    if (commentContent != null) {
                        document.add(new Field(COMMENTS, commentContent, Field.Store.NO, Field.Index.ANALYZED));
                    }
                }
            }

            //5 Index creator
            if (ticket.getCreator() != null && ticket.getCreator().getName() != null) {
                // Creator name is indexed unanalyzed, so only an exact, case-sensitive TermQuery
                // on the whole name matches it; the end-user restriction in createQuery relies on
                // this.
                document.add(new Field(CREATOR, ticket.getCreator().getName(), Field.Store.YES, Field.Index.NOT_ANALYZED));
            }

            //6 Index priority
            document.add(new NumericField(PRIORITY, Field.Store.YES, true).setLongValue(ticket.getPriority()));

            //7 Index status
            document.add(new NumericField(STATUS, Field.Store.YES, true).setIntValue(ticket.getStatus().getID()));

            //8 Index type
            document.add(new Field(TYPE, String.valueOf(ticket.getType().getID()), Field.Store.YES, Field.Index.NOT_ANALYZED));

            //9 Index category
            TicketCategory category = ticket.getCategory();
            // Category, sub-category and group ids are stored as plain decimal strings, matching
            // the TermQuery built from String.valueOf(id) in createQuery.
            if (category != null) {
                document.add(new Field(CATEGORY, String.valueOf(category.getID()), Field.Store.YES, Field.Index.NOT_ANALYZED));
            }

            //10 Index sub_category
            TicketSubCategory subCategory = ticket.getSubCategory();
            // Left out when the ticket has no sub-category, so such tickets never match a
            // SUB_CATEGORY term.
            if (subCategory != null) {
                document.add(new Field(SUB_CATEGORY, String.valueOf(subCategory.getID()), Field.Store.YES, Field.Index.NOT_ANALYZED));
            }

            //11 Index group
            Group group = ticket.getGroup();
            // Group ids here are what the technician GROUP view restriction in createQuery matches
            // against.
            if (group != null) {
                document.add(new Field(GROUP, String.valueOf(group.getID()), Field.Store.YES, Field.Index.NOT_ANALYZED));
            }

            //12 Index assignee
            HashSet<User> assignees = ticket.getAssignTechs();
            if (assignees != null) {
                for (User a : assignees) {
                    // One unanalyzed ASSIGNEE field per assigned user, so a ticket with two
                    // technicians matches a term query for either name.
                    document.add(new Field(ASSIGNEE, a.getName(), Field.Store.YES, Field.Index.NOT_ANALYZED));
                }
            }

            //13 Index create_date
            Date date = ticket.getCreateDate();
            if (date != null) {
                // Like priority (long) and status (int) above, the date is a NumericField so range
                // queries can find it; its value is epoch milliseconds, and createQuery must query
                // it with newLongRange, as it does for every property outside REQUEST_TYPE, GROUP,
                // STATUS and SIZE.
                document.add(new NumericField(CREATE_DATE, Field.Store.YES, true).setLongValue(date.getTime()));
            }

            //14 mark as
            document.add(new Field(MARK, String.valueOf(ticket.getMarkAs()), Field.Store.YES, Field.Index.NOT_ANALYZED));

            //15 size
            int size = 0;
            // If the size lookup throws, the error is logged and size 0 is indexed, so the
            // document is still written.
            try {
                size = TicketFile.getTicketSizeMB(ticket);
            } catch (Exception e) {
                _logger.error("", e);
            }
            // Size is an int NumericField, which is why the SIZE branch in createQuery uses
            // newIntRange.
            document.add(new NumericField(SIZE, Field.Store.YES, true).setIntValue(size));

            //16 Index attachment
            List<String> attachPaths = TicketFile.getAttachmentFiles(ticket);
            // Only files whose extension is exactly "gzip" or "zip" are read; equals is
            // case-sensitive, so "ZIP" and other file types add nothing.
            for (String path : attachPaths) {
                String ext = FilenameUtils.getExtension(path);
                File attach = new File(path);
                if ("gzip".equals(ext)) {
                    indexGZip(attach, document);
                } else if ("zip".equals(ext)) {
                    indexZip(attach, document);
                }
            }

            // updateDocument deletes every document with this id term and adds the new one, so
            // indexing the same ticket twice leaves one document.
            Term term = new Term(ID, String.valueOf(ticket.getID()));
            //updateDocument()先删除包含Term的document，然后再添加新的document，导致在Document中的编号发生了变化
            indexWriter.updateDocument(term, document);
        }

        /**
         * 建立zip文档索引
         */
        private void indexZip(File zipFile, Document doc) {
            // Each entry whose name ends with ".txt" becomes a separate ATTACHMENT field on the
            // same document; other entries are skipped.
            FileInputStream fis = null;
            try {
                //打开zip流
                fis = new FileInputStream(zipFile);
                // The buffered stream sits between the file and the zip reader; fis is kept
                // separately so the finally block can close the file even if zip reading fails.
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));

                ZipEntry entry;
                // getNextEntry positions the stream at the next entry, so entries are read in
                // archive order without random access.
                while ((entry = zis.getNextEntry()) != null) {
                    //.txt是文本文件后缀
                    if (entry.getName().endsWith(".txt")) {
                        // ZipInputStream signals end of stream at the end of the current entry, so
                        // toString reads just this entry's bytes, decoded with the platform
                        // default charset.
                        String content = IOUtils.toString(zis);
                        doc.add(new Field(ATTACHMENT, content, Field.Store.NO, Field.Index.ANALYZED));
                    }
                }
                // Reached only when every entry was read; on an exception the finally block closes
                // the underlying file stream instead, and fields already added stay on the
                // document.
                zis.close();
            } catch (FileNotFoundException e) {
                _logger.error("", e);
            } catch (IOException e) {
                _logger.error("", e);
            } catch (Exception e) {
                _logger.error("", e);
            } finally {
                // Runs on every path, including when the file could not be opened and fis is still
                // null.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        _logger.error("", e);
                    }
                }
            }
        }
        /**
        * 建立gzip文件索引
        */
        private void indexGZip(File gzipFile, Document doc) {
            // The whole decompressed content becomes one ATTACHMENT field; any failure is logged
            // and the document is indexed without it.
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(gzipFile);
                GZIPInputStream gzis = new GZIPInputStream(fis);
                // Reads the decompressed stream fully into memory, decoding bytes with the
                // platform default charset.
                String content = IOUtils.toString(gzis);
                doc.add(new Field(ATTACHMENT, content, Field.Store.NO, Field.Index.ANALYZED));
            } catch (Exception e) {
                _logger.error("", e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        _logger.error("", e);
                    }
                }
            }

        }

        /**
         * Lowercases and splits the query on SEPARATORS, then ORs one phrase query per text field,
         * so a hit in any of subject, description, comments or attachments matches.
         * "Printer-Error" becomes the keywords "printer" and "error".
         */
        public static Query createContentQuery(String queryStr) {
            // Splitting here mirrors the analyzer's tokenizer plus lowercase filter, so each
            // keyword equals a token as it was indexed.
            String[] keywords = StringUtils.split(queryStr.toLowerCase(), SEPARATORS);

            Query subjectQuery = createPhraseQuery(SUBJECT, keywords);
            Query descriptionQuery = createPhraseQuery(DESCRIPTION, keywords);
            Query commentsQuery = createPhraseQuery(COMMENTS, keywords);
            Query attachmentsQuery = createPhraseQuery(ATTACHMENT, keywords);

            // All four clauses are SHOULD, so a document must match at least one of them, and
            // matching more raises its score.
            BooleanQuery query = new BooleanQuery();
            query.add(subjectQuery, BooleanClause.Occur.SHOULD);
            query.add(descriptionQuery, BooleanClause.Occur.SHOULD);
            query.add(commentsQuery, BooleanClause.Occur.SHOULD);
            query.add(attachmentsQuery, BooleanClause.Occur.SHOULD);
            return query;
        }

        public static Query createQuery(TicketSearchCondition searchCondition, User user) {

            // The top-level query ANDs the mark restriction, a visibility restriction by role, and
            // the user's conditions; the user must not be null.
            BooleanQuery query = new BooleanQuery();

            // mark is 0 or 1
            BooleanQuery markRestriction = new BooleanQuery();
            // Both mark values are SHOULD inside a MUST clause, so a ticket qualifies when its
            // mark term is "0" or "1" and any other mark value is excluded.
            markRestriction.add(new TermQuery(new Term(MARK, String.valueOf(0))), BooleanClause.Occur.SHOULD);
            markRestriction.add(new TermQuery(new Term(MARK, String.valueOf(1))), BooleanClause.Occur.SHOULD);
            query.add(markRestriction, BooleanClause.Occur.MUST);

            // restrict user
            if (user.getRole() == User.ROLE_TECHNICIAN) {
                // The technician's personal preferences decide the visibility view; view values
                // other than GROUP and ASSIGNED add no restriction, so those technicians see all
                // tickets that pass the other clauses.
                PrefTechnician pref = (PrefTechnician) DaoManager.getInstance().getPrefDao(user.getCustomerID()).getPrefPersonal(user.getId());
                switch (pref.getPrefPermission().getPermissionView().getView()) {
                    case GROUP:
                        // Any one of the technician's group ids is enough, because each group is a
                        // SHOULD inside one MUST clause.
                        BooleanQuery groupRestriction = new BooleanQuery();
                        final List<Group> groups = user.getGroups();
                        for (Group group : groups) {
                            groupRestriction.add(new TermQuery(new Term(GROUP, String.valueOf(group.getID()))), BooleanClause.Occur.SHOULD);
                        }
                        query.add(groupRestriction, BooleanClause.Occur.MUST);
                        break;
                    case ASSIGNED:
                        // Matches the assignee name exactly, as indexed unanalyzed in the ASSIGNEE
                        // field.
                        query.add(new TermQuery(new Term(ASSIGNEE, user.getName())), BooleanClause.Occur.MUST);
                        break;
                }
            } else if (user.getRole() == User.ROLE_ENDUSER) {
                // End users see tickets created by members of their shared organizations, or
                // otherwise only their own tickets.
                List<Organization> organizations = user.getOrganizations();
                boolean restricted = false;
                // A null or empty organization list falls through with restricted still false,
                // giving the own-tickets restriction below.
                if (organizations != null && organizations.size() > 0) {
                    for (Organization organization : organizations) {
                        if (organization.shared()) {
                            UserSearchCondition c = new UserSearchCondition();
                            c.setOrganizationId(organization.getId());
                            SimplePagingConfig pagingConfig = new SimplePagingConfig();
                            // Members are fetched from the first page only, with a limit of 1000
                            // users per organization, offset 0.
                            pagingConfig.setLimit(1000);
                            pagingConfig.setOffset(0);
                            List<User> users = new ArrayList<User>();
                            DaoManager.getInstance().getUserDao(user.getCustomerID()).getUsers(pagingConfig, users, c);


                            BooleanQuery organizationRestriction = new BooleanQuery();
                            for (User u : users) {
                                organizationRestriction.add(new TermQuery(new Term(CREATOR, u.getName())), BooleanClause.Occur.SHOULD);
                            }
                            // Each shared organization adds its own MUST clause listing its
                            // members as SHOULD creator terms.
                            query.add(organizationRestriction, BooleanClause.Occur.MUST);
                            restricted = true;
                        }
                    }
                }
                // Applies when no organization of the user is shared, so the end user sees only
                // tickets they created.
                if (!restricted) {
                    query.add(new TermQuery(new Term(CREATOR, user.getName())), BooleanClause.Occur.MUST);
                }
            }

            // add other conditions
            BooleanClause.Occur occur = searchCondition.getCriteria() == RuleBase.Criteria.AND ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD;
            // Each user condition joins the top-level query with the occur chosen above: MUST when
            // the criteria is AND, SHOULD otherwise, next to the MUST restrictions already
            // present.
            List<Condition> conditions = searchCondition.getConditions();
            for (Condition condition : conditions) {
                // Property values not listed here add no clause.
                switch (condition.getProperty()) {
                    case SUBJECT:
                    case DESCRIPTION:
                        // Subject and description conditions both become the four-field content
                        // query, so either one also searches comments and attachments.
                        Query desAndsubjectQuery = createContentQuery(condition.getValue().toString());
                        query.add(desAndsubjectQuery, occur);
                        break;
                    case CREATOR:
                        // Other properties go through the per-condition builder with the indexed
                        // field name; REQUEST_TYPE maps to the TYPE field and ASSIGNED_TO to
                        // ASSIGNEE.
                        query.add(createQuery(condition, CREATOR), occur);
                        break;
                    case GROUP:
                        query.add(createQuery(condition, GROUP), occur);
                        break;
                    case CATEGORY:
                        query.add(createQuery(condition, CATEGORY), occur);
                        break;
                    case SUB_CATEGORY:
                        query.add(createQuery(condition, SUB_CATEGORY), occur);
                        break;
                    case PRIORITY:
                        query.add(createQuery(condition, PRIORITY), occur);
                        break;
                    case STATUS:
                        query.add(createQuery(condition, STATUS), occur);
                        break;
                    case REQUEST_TYPE:
                        query.add(createQuery(condition, TYPE), occur);
                        break;
                    case ASSIGNED_TO:
                        query.add(createQuery(condition, ASSIGNEE), occur);
                        break;
                    case CREATE_DATE:
                        query.add(createQuery(condition, CREATE_DATE), occur);
                        break;
                    case SIZE:
                        query.add(createQuery(condition, SIZE), occur);
                        break;
                }
            }

            return query;
        }
        //根据一个Condition对象创建一个Query对象
        private static Query createQuery(Condition condition, String field) {
            //将TicketRuleCondition转换为对应的Condition子类实例
            condition = getCondition(condition);
            // Rule conditions are first rebuilt as a typed Condition by getCondition; the branches
            // below then pick the query by the condition's class. A null return means no query was
            // built for this condition.
            if (condition instanceof CategoryCondition) {

                CategoryCondition con = (CategoryCondition) condition;
                // The value is taken as a TicketCategoryBase and its id is matched as the decimal
                // string stored in the category or sub-category field.
                Term term = new Term(field, String.valueOf(((TicketCategoryBase) condition.getValue()).getID()));

                Query query = new TermQuery(term);
                // Only IS and IS_NOT are handled; IS_NOT wraps the term as a MUST_NOT clause so
                // matching documents are excluded.
                switch (con.getComparator()) {
                    case IS:
                        return query;
                    case IS_NOT:
                        BooleanQuery booleanQuery = new BooleanQuery();
                        booleanQuery.add(query, BooleanClause.Occur.MUST_NOT);
                        return booleanQuery;
                }
                // Reached for comparators other than IS and IS_NOT.
                return null;
            } else if (condition instanceof TicketTypeCondition) {
                // The type id comes from either a Number or a TicketType value; any other value
                // leaves it 0. The TYPE field is always used here, whatever field was passed.
                long type = 0;
                if (condition.getValue() instanceof Number) {
                    type = ((Number) condition.getValue()).longValue();
                } else if (condition.getValue() instanceof TicketType) {
                    type = ((TicketType) condition.getValue()).getID();
                }
                // Matches the type id as the unanalyzed decimal string written for TYPE during
                // indexing.
                TermQuery query = new TermQuery(new Term(TYPE, String.valueOf(type)));
                switch (condition.getComparator()) {
                    case IS:
                        return query;
                    case IS_NOT:
                        BooleanQuery booleanQuery = new BooleanQuery();
                        booleanQuery.add(query, BooleanClause.Occur.MUST_NOT);
                        return booleanQuery;
                }
                return null;

            } else if (condition instanceof UserCondition) {
                // Matches the user's name exactly against the given field, which is CREATOR or
                // ASSIGNEE depending on the caller.
                UserCondition con = (UserCondition) condition;
                User v = con.getValue();
                String name = v.getName();
                TermQuery query = new TermQuery(new Term(field, name));
                switch (con.getComparator()) {
                    case IS:
                        return query;
                    case IS_NOT:
                        BooleanQuery booleanQuery = new BooleanQuery();
                        booleanQuery.add(query, BooleanClause.Occur.MUST_NOT);
                        return booleanQuery;
                }
                return null;
            } else if (condition instanceof Condition.StringCondition) {
                Condition.StringCondition con = (Condition.StringCondition) condition;
                Condition.Comparator c = con.getComparator();
                String v = con.getValue();
                // A null value becomes the empty string so the term can still be built.
                if (v == null) {
                    v = "";
                }
                // The value is lowercased before becoming a term, so it matches lowercase terms as
                // the analyzer produces them.
                v = v.toLowerCase();

                TermQuery query = new TermQuery(new Term(field, v));
                switch (c) {
                    case IS:
                        return query;
                    case IS_NOT:
                        BooleanQuery booleanQuery = new BooleanQuery();
                        booleanQuery.add(query, BooleanClause.Occur.MUST_NOT);
                        return booleanQuery;
                }
                return null;
            } else if (condition instanceof Condition.NumberCondition) {
                // Picks the query form from the property, because it must match how the field was
                // indexed: string terms for type and group, int NumericFields for status and size,
                // long NumericFields for the rest.
                Condition.NumberCondition con = (Condition.NumberCondition) condition;

                //类型和组按词项匹配，其余按数值范围匹配
                Query query;
                // Type and group ids were indexed as strings, so the number is rendered with
                // String.valueOf of its long value and matched as an exact term.
                if (condition.getProperty() == Ticket.Property.REQUEST_TYPE || condition.getProperty() == Ticket.Property.GROUP) {
                    query = new TermQuery(new Term(field, String.valueOf(con.getValue().longValue())));
                } else if (condition.getProperty() == Ticket.Property.STATUS) {
                    // Status was indexed as an int NumericField, so equality is an int range with
                    // both ends equal and inclusive.
                    query = NumericRangeQuery.newIntRange(field, con.getValue().intValue(), con.getValue().intValue(), true, true);
                } else if (condition.getProperty() == Ticket.Property.SIZE) {
                    // Size returns at once whatever the comparator: it matches sizes from the
                    // value, inclusive, up to Integer.MAX_VALUE, exclusive. With value 5 it
                    // matches tickets of 5 MB or more.
                    return NumericRangeQuery.newIntRange(field, con.getValue().intValue(), Integer.MAX_VALUE, true, false);
                } else {
                    // Other numbers such as priority or create date use a long range with equal,
                    // inclusive ends, matching their long NumericFields.
                    query = NumericRangeQuery.newLongRange(field, con.getValue().longValue(), con.getValue().longValue(), true, true);
                }

                switch (con.getComparator()) {
                    case IS:
                        return query;
                    case IS_NOT:
                        // String-indexed type and group are negated with MUST_NOT; numeric fields
                        // are negated below as two ranges instead.
                        if (condition.getProperty() == Ticket.Property.REQUEST_TYPE || condition.getProperty() == Ticket.Property.GROUP) {
                            BooleanQuery booleanQuery = new BooleanQuery();
                            booleanQuery.add(query, BooleanClause.Occur.MUST_NOT);
                            return booleanQuery;
                        } else {
                            // Numeric IS_NOT is the union of [0, v) and (v, max]; for status 3
                            // that is statuses 0 to 2 or above 3.
                            Query query1 = condition.getProperty() == Ticket.Property.STATUS
                                    ? NumericRangeQuery.newIntRange(field, 0, con.getValue().intValue(), true, false)
                                    : NumericRangeQuery.newLongRange(field, 0L, con.getValue().longValue(), true, false);
                            Query query2 = condition.getProperty() == Ticket.Property.STATUS
                                    ? NumericRangeQuery.newIntRange(field, con.getValue().intValue(), Integer.MAX_VALUE, false, true)
                                    : NumericRangeQuery.newLongRange(field, con.getValue().longValue(), Long.MAX_VALUE, false, true);
                            BooleanQuery booleanQuery = new BooleanQuery();
                            booleanQuery.add(query1, BooleanClause.Occur.SHOULD);
                            booleanQuery.add(query2, BooleanClause.Occur.SHOULD);
                            return booleanQuery;
                        }
                    case GE:
                        // GE and GT use a long range from the value up to the current time,
                        // inclusive, so they suit epoch-millisecond dates; GT excludes the value
                        // itself.
                        return NumericRangeQuery.newLongRange(field, con.getValue().longValue(), System.currentTimeMillis(), true, true);
                    case GT:
                        return NumericRangeQuery.newLongRange(field, con.getValue().longValue(), System.currentTimeMillis(), false, true);
                    case LE:
                        // LE and LT add 86400000, one day in milliseconds, to the upper end. With
                        // a value of midnight at the start of a day, LE matches up to and
                        // including the next midnight and LT up to just before it, so the whole
                        // named day is covered.
                        return NumericRangeQuery.newLongRange(field, 0L, con.getValue().longValue() + 86400000L, true, true);
                    case LT:
                        return NumericRangeQuery.newLongRange(field, 0L, con.getValue().longValue() + 86400000L, true, false);
                }

                // Reached for comparators not handled above.
                return null;
            }

            // No branch matched the condition's class, including the case where getCondition
            // returned null.
            return null;
        }

        private static Condition getCondition(Condition condition) {
            // Conditions that are not TicketRuleCondition are used unchanged; rule conditions are
            // rebuilt as the subclass matching their value's runtime type.
            if (!(condition instanceof TicketRuleCondition)) {
                return condition;
            }
            Condition c = null;
            Object v = condition.getValue();
            // The checks run in order, so a value that is a TicketCategoryBase is handled before
            // the TicketCategorySet check is reached.
            if (v instanceof String) {
                c = new Condition.StringCondition();
            } else if (v instanceof Number) {
                c = new Condition.NumberCondition();
            } else if (v instanceof User) {
                c = new UserCondition();
            } else if (v instanceof TicketCategoryBase) {
                c = new CategoryCondition();
            } else if (v instanceof TicketCategorySet) {
                c = new CategoryCondition();
                // A category set is searched by its sub-category, which becomes the new
                // condition's value.
                c.setValue(((TicketCategorySet) v).getTicketSubCategory());
            } else if (v instanceof Group) {
                c = new GroupCondition();
            } else if (v instanceof TicketType) {
                c = new TicketTypeCondition();
            } else if (v instanceof TicketStatus) {
                // A status object becomes a number condition on its id, so createQuery treats it
                // as a numeric status.
                c = new Condition.NumberCondition();
                c.setValue(((TicketStatus) v).getID());
            }
            if (c != null) {
                // Values not already set above are copied from the rule, and comparator and
                // property always are, so createQuery sees the same comparison on the same
                // property.
                if (c.getValue() == null) {
                    c.setValue(condition.getValue());
                }
                c.setComparator(condition.getComparator());
                c.setProperty(condition.getProperty());
            }


            // Returns null for a value of any other type, which makes createQuery return null too.
            return c;
        }

       //搜索queryStr返回TopScoreDocCollector
        public static TopScoreDocCollector search(IndexSearcher searcher, String queryStr) throws Exception {
            // Keyword search only: runs the four-field content query with no role or mark
            // restriction.
            Query query = createContentQuery(queryStr);
            // Keeps at most the 1000 best-scoring hits, so page() can reach no result beyond rank
            // 1000.
            TopScoreDocCollector topCollector = TopScoreDocCollector.create(1000, false);
            searcher.search(query, topCollector);
            return topCollector;
        }

        /* 搜索 */
        public static TopDocs search(IndexSearcher searcher, TicketSearchCondition condition, User user, Sort sort) throws Exception {
            // Asks for up to Integer.MAX_VALUE hits so every matching document is returned; a null
            // sort gives relevance order.
            Query query = createQuery(condition, user);
            if (sort == null) {
                return searcher.search(query, null, Integer.MAX_VALUE);
            } else {
                return searcher.search(query, null, Integer.MAX_VALUE, sort);
            }
        }
        /* 得到ticket对应的document */
        public Document getTicketDocument(long ticketID) {
            // Returns the stored fields of the document whose id term equals ticketID, or null on
            // any failure.
            IndexSearcher searcher = null;
            try {
                searcher = createSearcher();
                Term term = new Term(ID, String.valueOf(ticketID));
                Query query = new TermQuery(term);
                // Asks for one hit only, since the id is unique among documents after
                // updateDocument.
                TopDocs docs = searcher.search(query, 1);
                // When no document has the id the hit array is empty, indexing it throws, the
                // catch logs it, and the method returns null.
                return searcher.doc(docs.scoreDocs[0].doc);
            } catch (Exception e) {
                _logger.error("", e);
            } finally {
                if (searcher != null) {
                    try {
                        searcher.close();
                    } catch (IOException e) {
                        _logger.error("", e);
                    }
                }
            }
            // Also reached when createSearcher throws because the index directory does not exist
            // yet.
            return null;
        }

    }

    /**
    * 与FAQ关联的建立Indexer
     */
    public static class FaqIndexer extends Indexer {
        //索引中的域名
        public final static String QUESTION = "question";
        /**
         * Field names for the FAQ index: question and answer text are analyzed for search, and
         * visible holds "true" or "false" unanalyzed.
         */
        public final static String ANSWER = "answer";
        public final static String VISIBLE = "visible";

        /**
         * Private so FAQ indexers are made only by getFaqIndexer, one per directory.
         */
        private FaqIndexer(String dir) { super(dir); }

        /*
         为单个FAQ建立索引
         */
        public synchronized void indexFaq(FAQ faq) {
            // Only IOException is caught and logged here; other exceptions from indexing reach the
            // caller, though the finally block still closes the writer.
            IndexWriter writer = null;
            try {
                writer = open();
                //Index
                index(writer, faq);
            } catch (IOException e) {
                _logger.error("IndexFaq Error", e);
            } finally {
                close(writer);
            }
        }
        /*建立"问题"和Faq"答案"Field的索引*/
        private void index(IndexWriter indexWriter, FAQ faq) throws IOException {
            // Id is stored and unanalyzed so the updateDocument below replaces the earlier
            // document for the same FAQ.
            Document document = new Document();

            //建立ID索引,不分词,存储
            document.add(new Field(ID, String.valueOf(faq.getID()), Field.Store.YES, Field.Index.NOT_ANALYZED));
            //建立"问题"索引,分词,不存储
            document.add(new Field(QUESTION, faq.getQuestion(), Field.Store.NO, Field.Index.ANALYZED));
            /*建立"答案"索引*/
            String answer = extractHTMLContent(faq.getAnswer());
            //不存储,且使用分词方法来建立索引
            if (answer != null) {
                // The answer is HTML, so its extracted text is indexed; when extraction yields
                // null the ANSWER field is omitted and only the question can match.
                document.add(new Field(ANSWER, answer, Field.Store.NO, Field.Index.ANALYZED));
            }
            /*建立FAQ是否可见的索引,存储且不使用分词方法建立索引*/
            document.add(new Field(VISIBLE, String.valueOf(faq.isVisible()), Field.Store.YES, Field.Index.NOT_ANALYZED));

            /*建立FAQ和索引之间的一条件联系*/
            Term term = new Term(ID, String.valueOf(faq.getID()));
            //更新索引，先删除已经存在的document，然后添加新的document
            indexWriter.updateDocument(term, document);
        }
        /*给FaqList建立索引，调用index（indexWriter， faq）方法*/
        public synchronized void index(List<FAQ> faqs) {
            // Indexes every FAQ with one writer; the first failure stops the loop and is logged,
            // and the writer is closed either way.
            IndexWriter writer = null;
            try {
                writer = open();
                //循环所有的Faq文档，给每一个文档建立索引
                for (FAQ faq : faqs) {
                    index(writer, faq);
                }
            } catch (IOException e) {
                _logger.error("IO error 901. " + e.getMessage());
            } catch (Exception e) {
                _logger.error("Error in index.", e);
            } finally {
                close(writer);
            }
        }
        /*按问题和答案搜索FAQ*/
        public static TopScoreDocCollector search(IndexSearcher searcher,
                                                  User user, String queryString) throws IOException {
            // Keeps the 1000 best hits, which bounds what page() can return for FAQ searches.
            Query query = createQuery(queryString, user);
            TopScoreDocCollector topCollector = TopScoreDocCollector.create(1000, false);
            searcher.search(query, topCollector);
            return topCollector;
        }
        /*
        根据queryString建立一个查询，终端用户只能查到可见的FAQ
         */
        private static Query createQuery(String queryString, User user) {
            BooleanQuery query = new BooleanQuery();
            //匹配问题和答案的关键字查询
            BooleanQuery keywordsQuery = new BooleanQuery();

            // Splits and lowercases the same way as the ticket content query, so keywords match
            // the analyzer's tokens.
            String[] keywords = StringUtils.split(queryString.toLowerCase(), SEPARATORS);

            Query questionQuery = createPhraseQuery(QUESTION, keywords);
            // Question and answer are SHOULD inside a MUST group, so a hit in either field is
            // required and a hit in both scores higher.
            keywordsQuery.add(questionQuery, BooleanClause.Occur.SHOULD);

            Query answerQuery = createPhraseQuery(ANSWER, keywords);
            keywordsQuery.add(answerQuery, BooleanClause.Occur.SHOULD);

            //问题或答案中必须匹配关键字
            query.add(keywordsQuery, BooleanClause.Occur.MUST);

            //终端用户只能看到可见的FAQ
            if (user.isEndUser())
                //方式为必须
                query.add(new TermQuery(new Term(VISIBLE, String.valueOf(true))),
                        BooleanClause.Occur.MUST);

            // For end users a MUST clause on visible "true" also applies; other roles match FAQs
            // whatever their visibility.
            return query;
        }
    }
    /*
    * 自定义分词器设计
    * */
    public static class WhitespaceAndAtSymbolTokenizer extends CharTokenizer {
        //TOKEN_CHARS就是基本的分词依据 分词符号
        public final static String TOKEN_CHARS = "@=()[]{}-_,.?!:;'\"\\/#";
        /**
         * Splits text at whitespace and at each TOKEN_CHARS character, dropping those characters;
         * "a.b@c d" becomes "a", "b", "c" and "d". An empty run between two separators yields no
         * token.
         */
        public WhitespaceAndAtSymbolTokenizer(Reader input) { super(input);  }

        /*
         * 对传入的字符串逐个判断字符，属于token的字符组成一个Term
         */
        protected boolean isTokenChar(char c) {
            //空白字符和TOKEN_CHARS中的字符都作为分隔符
            return !Character.isWhitespace(c) && !StringUtils.contains(TOKEN_CHARS, c);
        }
    }
    /* 空格和@分词器
     * 自定义分析器：使用WhitespaceAndAtSymbolTokenizer分词，再经StandardFilter和LowerCaseFilter过滤。
     * reusableTokenStream将分词器和过滤后的TokenStream缓存起来，之后只需重置输入即可复用。
     */
    public static class WhitespaceAndAtSymbolAnalyzer extends Analyzer {

        /* 将传入的内容变成分词流：
        WhitespaceAndAtSymbolTokenizer --> StandardFilter --> LowerCaseFilter
         */
        public TokenStream tokenStream(String s, Reader reader) {

            // Tokenizes first, then StandardFilter, then LowerCaseFilter, so indexed terms are
            // lowercase and the lowercased query keywords match them.
            TokenStream tokenStream = new WhitespaceAndAtSymbolTokenizer(reader);
            tokenStream = new StandardFilter(tokenStream);
            tokenStream = new LowerCaseFilter(tokenStream);

            return tokenStream;
        }

        /**
         * 复用缓存的分词流
         */
        public TokenStream reusableTokenStream(String fieldName, Reader reader)
                throws IOException {
            /* SavedStreams由两部分组成：
            一个是tokenStream(WhitespaceAndAtSymbolTokenizer)，一个是过滤后的tokenStream（StandardFilter，LowerCaseFilter）
             */
            SavedStreams streams = (SavedStreams) getPreviousTokenStream();
            // The saved streams are held per thread by Analyzer's previous-token-stream storage,
            // so each thread builds its chain once and reuses it.
            if (streams == null) {
                //没有缓存时新建并保存
                streams = new SavedStreams();
                // The holder is saved before its fields are filled in; it is complete by the time
                // the method returns.
                setPreviousTokenStream(streams);
                streams.tokenStream = new WhitespaceAndAtSymbolTokenizer(reader);
                streams.filteredTokenStream = new StandardFilter(streams.tokenStream);
                streams.filteredTokenStream = new LowerCaseFilter(streams.filteredTokenStream);
            } else {
                // Only the tokenizer gets the new reader; the filters above it read from the
                // tokenizer, so the same chain processes the new input.
                streams.tokenStream.reset(reader);
            }

            // Returns the end of the filter chain, never the bare tokenizer, so reused streams are
            // lowercased just as with tokenStream.
            return streams.filteredTokenStream;
        }
        //保存分词器和过滤后的TokenStream对象
        private static final class SavedStreams {
            /**
             * Kept so reset(reader) can rebind the input on reuse.
             */
            WhitespaceAndAtSymbolTokenizer tokenStream;// 分词器
            /**
             * The LowerCaseFilter at the end of the chain, returned to callers.
             */
            TokenStream filteredTokenStream; // 过滤器
        }
    }


}
