package com.lanbefen.clienttools.arcutils.impl.adapter;

import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.FileType;
import com.lanbefen.clienttools.arcutils.model.Retention;
import com.lanbefen.clienttools.arcutils.profile.Hcp3DefaultNamespaceProfile;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertificateCallback;

import java.util.List;
import java.util.logging.Level;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jdom.Element;

/**
 * StorageAdapter for the default namespace of an HCP 3 system. The wire format is that of
 * Hcap2Adapter; in addition the search index flag is sent ("index" query parameter, index.txt
 * setting on directories) and index, retention class and replication are read from core metadata.
 */
public class Hcp3DefaultNamespaceAdapter extends Hcap2Adapter implements HttpGatewayConstants {

    public Hcp3DefaultNamespaceAdapter(Hcp3DefaultNamespaceProfile profile, SSLCertificateCallback sslExceptionCallback,
                                       AbstractHttpClient httpClient) throws StorageAdapterException {
        super(profile, sslExceptionCallback, httpClient);
        debugName = "hcp3DefaultNamespaceAdapter" + adapterCnt;
    }

    // threshold for the 3.0 default namespace directory listing metadata
    @Override
    protected int getDirListMetadataThreshold() {
        return HCPMoverProperties.DIR_LIST_METADATA_THRESHOLD_30_DEFAULTNS.getAsInt();
    }

    /**
     * Adds "index=1" or "index=0" when the metadata sets the search index flag.
     */
    @Override
    protected boolean addAdditionalQueryParams(FileMetadata md, List<NameValuePair> params) {
        if (md.hasSearchIndex()) {
            params.add(new BasicNameValuePair(PARAM_SEARCH_INDEX, md.isSearchIndex() ? PARAM_SINDEX_TRUE : PARAM_SINDEX_FALSE));
            return true;
        }
        return false;
    }

    /**
     * After MKDIR, writes the search index flag ("1"/"0") to the directory's index.txt setting.
     */
    @Override
    protected void setAdditionalMetadataOnDirectories(String targetPath, FileMetadata metadata) throws StorageAdapterException {
        if (metadata != null && metadata.hasSearchIndex()) {
            setDirectorySystemMetadata(targetPath, metadata.isSearchIndex() ? PARAM_SINDEX_TRUE : PARAM_SINDEX_FALSE, INDEX_TXT);
        }
    }

    /**
     * Reads index, retention-class and replicated from core metadata. A retention class replaces
     * the retention read by the parent; for files it keeps the retention-value as its date.
     */
    @Override
    protected boolean getAdditionalMetadata(Element coreMetadata, FileMetadata fileMetadata) {
        boolean found = false;
        String index = coreMetadata.getChildText(MD_PARAM_INDEX, coreMetadata.getNamespace());
        if (index != null) {
            fileMetadata.setSearchIndex(Boolean.valueOf(index.trim()));
            found = true;
        }
        String replicated = coreMetadata.getChildText(MD_PARAM_REPLICATED, coreMetadata.getNamespace());
        if (replicated != null) {
            fileMetadata.setReplicated(Boolean.valueOf(replicated.trim()));
            found = true;
        }
        String retentionClass = coreMetadata.getChildText(MD_PARAM_RETENTION_CLASS, coreMetadata.getNamespace());
        if (retentionClass != null && retentionClass.trim().length() > 0) {
            long retentionValue = -1;
            if (fileMetadata.getFileType() == FileType.FILE) {
                try {
                    retentionValue = Long.parseLong(coreMetadata.getChildText(MD_PARAM_RETENTION, coreMetadata.getNamespace()).trim());
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Exception parsing retention value with class " + retentionClass, e);
                }
            }
            fileMetadata.setRetention(Retention.fromRetentionClass(retentionClass.trim(), retentionValue));
            found = true;
        }
        return found;
    }
}
