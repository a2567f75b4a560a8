parcelable android.net.Uri;
parcelable android.os.Bundle;
parcelable android.content.ContentValues;
